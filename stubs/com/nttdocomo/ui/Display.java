/*
 * Stand-in for the phone's platform (DoJa com.nttdocomo.ui), written from the game's calls:
 * the phone's display (240x240) and the frame shown on it.
 */
package com.nttdocomo.ui;

public class Display {
    /** The phone's screen size. */
    static final int WIDTH = 240;
    static final int HEIGHT = 240;

    private static volatile Frame current;

    /** Told (by the host's window) whenever the frame, its screen or its soft labels change. */
    static volatile Runnable listener;

    public static void setCurrent(Frame frame) {
        current = frame;
        changed();
    }

    static Frame getCurrentFrame() {
        return current;
    }

    static void changed() {
        Runnable l = listener;
        if (l != null) {
            l.run();
        }
    }
}
