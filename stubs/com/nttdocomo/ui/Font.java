/*
 * Stand-in for the phone's platform (DoJa com.nttdocomo.ui), written from the game's calls:
 * a font on an AWT font. The game asks for fonts by a type code (face, style and size fields
 * or'ed together: 0x71100400 and 0x71100200); the size field picks the pixel height.
 */
package com.nttdocomo.ui;

import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Arrays;

public class Font {
    final java.awt.Font awtFont;
    private final FontMetrics metrics;

    private Font(java.awt.Font awtFont, FontMetrics metrics) {
        this.awtFont = awtFont;
        this.metrics = metrics;
    }

    /**
     * Type code: bits 24-27 face, 20-23 style (1 plain, 2 bold), 8-11 size. Size 4 is the
     * smallest (the game's text rows are 13 pixels apart with it), 2 the larger one the game
     * uses for its message bar; 1 and 3 lie between and above.
     */
    public static Font getFont(int type) {
        int size;
        switch ((type >> 8) & 0xF) {
        case 4: size = 12; break;
        case 1: size = 14; break;
        case 2: size = 16; break;
        case 3: size = 20; break;
        default: throw new IllegalArgumentException("font type " + Integer.toHexString(type));
        }
        int style = ((type >> 20) & 0xF) == 2 ? java.awt.Font.BOLD : java.awt.Font.PLAIN;
        java.awt.Font font = new java.awt.Font(family(), style, size);
        // Scale the AWT font so that ascent + descent is the pixel height asked for.
        FontMetrics m = metrics(font);
        font = font.deriveFont((float) size * size / (m.getAscent() + m.getDescent()));
        return new Font(font, metrics(font));
    }

    public int getHeight() {
        return metrics.getAscent() + metrics.getDescent();
    }

    public int getAscent() {
        return metrics.getAscent();
    }

    public int stringWidth(String text) {
        return metrics.stringWidth(text);
    }

    /** A Japanese gothic face if one is installed, else the JDK's logical Dialog font. */
    private static String family() {
        String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (String wanted : new String[] { "IPAGothic", "IPAexGothic", "Noto Sans CJK JP" }) {
            if (Arrays.asList(names).contains(wanted)) {
                return wanted;
            }
        }
        return java.awt.Font.DIALOG;
    }

    private static FontMetrics metrics(java.awt.Font font) {
        java.awt.Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        FontMetrics m = g.getFontMetrics(font);
        g.dispose();
        return m;
    }
}
