/*
 * Stand-in for the phone's platform (DoJa com.nttdocomo.ui), written from the game's calls:
 * drawing for real on a java.awt.image.BufferedImage (a canvas's screen or an Image). The 3D
 * calls of the optional renderer (Graphics3D) keep their state and draw nothing.
 */
package com.nttdocomo.ui;

import com.nttdocomo.opt.ui.j3d.Graphics3D;
import com.nttdocomo.opt.ui.j3d.PrimitiveArray;
import com.nttdocomo.opt.ui.j3d.Texture;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class Graphics implements Graphics3D {
    private final Graphics2D g2;
    /** The canvas whose screen this draws on, null for an Image. */
    private final Canvas canvas;
    private int lockCount;
    private int flipMode;
    private boolean pictoColorEnabled;

    // State of the 3D renderer
    private int screenCenterX;
    private int screenCenterY;
    private boolean semiTransparent;
    private Texture primitiveTexture;
    private int primitiveTextureIndex;
    private int pendingPrimitives;

    Graphics(BufferedImage target, Canvas canvas) {
        this.canvas = canvas;
        g2 = target.createGraphics();
        // A phone draws hard pixels: no smoothing of text or shapes.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g2.setColor(Color.BLACK);
    }

    /** The colour value for setColor: 0xRRGGBB from the three components. */
    public static int getColorOfRGB(int r, int g, int b) {
        if ((r | g | b) < 0 || r > 255 || g > 255 || b > 255) {
            throw new IllegalArgumentException("colour " + r + "," + g + "," + b);
        }
        return (r << 16) | (g << 8) | b;
    }

    public void setColor(int color) {
        g2.setColor(new Color(color & 0xFFFFFF));
    }

    public void setFont(Font font) {
        g2.setFont(font.awtFont);
    }

    public void setClip(int x, int y, int width, int height) {
        g2.setClip(x, y, width, height);
    }

    /** Modes 1 (mirror left-right) and 2 (upside down) as bits, 3 both, 0 none. */
    public void setFlipMode(int mode) {
        if (mode < 0 || mode > 3) {
            throw new IllegalArgumentException("flip mode " + mode);
        }
        flipMode = mode;
    }

    public void setPictoColorEnabled(boolean enabled) {
        pictoColorEnabled = enabled;
    }

    public void lock() {
        lockCount++;
    }

    /** Ends a lock; on a canvas, what was drawn becomes the shown screen (forced: at once). */
    public void unlock(boolean forced) {
        if (lockCount > 0) {
            lockCount--;
        }
        if (canvas != null && (forced || lockCount == 0)) {
            canvas.showScreen();
        }
    }

    public void fillRect(int x, int y, int width, int height) {
        g2.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height) {
        g2.drawRect(x, y, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g2.drawLine(x1, y1, x2, y2);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        g2.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        g2.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /** y is the baseline. */
    /** A NUL character, as text read from a fixed-size byte buffer ends with, shows nothing. */
    public void drawString(String text, int x, int y) {
        g2.drawString(text.replace("\0", ""), x, y);
    }

    public void drawImage(Image image, int x, int y) {
        drawImage(image, x, y, 0, 0, image.getWidth(), image.getHeight());
    }

    /** Draws the width x height part at (sx, sy) of the image at (dx, dy), flipped by the flip mode. */
    public void drawImage(Image image, int dx, int dy, int sx, int sy, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int dx1 = dx;
        int dx2 = dx + width;
        int dy1 = dy;
        int dy2 = dy + height;
        if ((flipMode & 1) != 0) {
            dx1 = dx2;
            dx2 = dx;
        }
        if ((flipMode & 2) != 0) {
            dy1 = dy2;
            dy2 = dy;
        }
        g2.drawImage(image.image, dx1, dy1, dx2, dy2, sx, sy, sx + width, sy + height, null);
    }

    // ---- Graphics3D: the renderer keeps what it is given and draws nothing ----

    public void setScreenCenter(int x, int y) {
        screenCenterX = x;
        screenCenterY = y;
    }

    public void enableSemiTransparent(boolean enabled) {
        semiTransparent = enabled;
    }

    public void setPrimitiveTextureArray(Texture texture) {
        primitiveTexture = texture;
    }

    public void setPrimitiveTexture(int index) {
        // One texture is set, so index 0 is the only one.
        if (index != 0) {
            throw new IllegalArgumentException("texture " + index);
        }
        primitiveTextureIndex = index;
    }

    public void renderPrimitives(PrimitiveArray primitives, int attr) {
        renderPrimitives(primitives, 0, primitives.getSize(), attr);
    }

    public void renderPrimitives(PrimitiveArray primitives, int index, int length, int attr) {
        if (index < 0 || length < 0 || index + length > primitives.getSize()) {
            throw new IllegalArgumentException("primitives " + index + "+" + length + " of " + primitives.getSize());
        }
        pendingPrimitives += length;
    }

    public void flush() {
        pendingPrimitives = 0;
    }
}
