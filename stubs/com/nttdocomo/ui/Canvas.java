/*
 * Stand-in for the phone's platform (DoJa com.nttdocomo.ui), written from the game's calls:
 * a canvas whose Graphics draw onto a screen image; Graphics.unlock(true) makes what was drawn
 * the shown screen. The keypad state is a bit set, bit n held while key code n is down.
 */
package com.nttdocomo.ui;

import com.nttdocomo.io.ConnectorSchemes;
import java.awt.image.BufferedImage;

public abstract class Canvas extends Frame {
    static {
        // Connector.open reaches the scratchpad and http only once their delegates are known.
        ConnectorSchemes.register();
    }

    private final BufferedImage screen = new BufferedImage(Display.WIDTH, Display.HEIGHT, BufferedImage.TYPE_INT_RGB);
    private final BufferedImage shown = new BufferedImage(Display.WIDTH, Display.HEIGHT, BufferedImage.TYPE_INT_RGB);
    private volatile int keypadState;
    // Keys pressed since the last read: a press shorter than a frame still reads as down once.
    private volatile int pressedSinceRead;

    public abstract void paint(Graphics g);

    public Graphics getGraphics() {
        return new Graphics(screen, this);
    }

    public int getKeypadState() {
        int state = keypadState | pressedSinceRead;
        pressedSinceRead = 0;
        return state;
    }

    /** Key and system events (type 0 key pressed, 1 key released, param the key code). */
    public void processEvent(int type, int param) {
    }

    /** The host's keypad: a key goes down or up, then the canvas gets the event. */
    void keyEvent(int type, int key) {
        int before = keypadState;
        if (type == 0) {
            keypadState |= 1 << key;
            pressedSinceRead |= 1 << key;
        } else {
            keypadState &= ~(1 << key);
        }
        // A key held down sends no repeated presses.
        if (keypadState != before) {
            processEvent(type, key);
        }
    }

    /** Copies the screen image to the shown screen. */
    void showScreen() {
        synchronized (shown) {
            shown.setData(screen.getRaster());
        }
        Display.changed();
    }

    /** Draws the shown screen (for the host's window). */
    void drawShown(java.awt.Graphics g, int x, int y) {
        synchronized (shown) {
            g.drawImage(shown, x, y, null);
        }
    }
}
