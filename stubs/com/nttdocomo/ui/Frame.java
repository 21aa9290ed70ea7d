/*
 * Stand-in for the phone's platform (DoJa com.nttdocomo.ui), written from the game's calls:
 * a full-screen frame of the phone's display with the labels of its two soft keys.
 */
package com.nttdocomo.ui;

public abstract class Frame {
    private final String[] softLabels = new String[2];

    public int getWidth() {
        return Display.WIDTH;
    }

    public int getHeight() {
        return Display.HEIGHT;
    }

    /** key 0 is the left soft key, 1 the right one (the game sets both labels this way). */
    public void setSoftLabel(int key, String label) {
        if (key < 0 || key >= softLabels.length) {
            throw new IllegalArgumentException("soft key " + key);
        }
        softLabels[key] = label;
        Display.changed();
    }

    String getSoftLabel(int key) {
        return softLabels[key];
    }
}
