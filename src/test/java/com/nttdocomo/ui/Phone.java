package com.nttdocomo.ui;

/** The phone's side of a test: what the launcher hands the application, and the keypad. */
public class Phone {
    public static void launch(String url, String pp03, String... args) {
        IApplication.sourceURL = url;
        IApplication.launchArgs = args;
        // Clears an earlier launch's PP03; with pp03 null, getParameter("PP03") then gives null.
        IApplication.parameters.clear();
        if (pp03 != null) {
            IApplication.parameters.put("PP03", pp03);
        }
    }

    /** Key code n down or up (bit n of the keypad state). */
    public static void key(Canvas c, int code, boolean down) {
        // Type 0 presses, 1 releases.
        c.keyEvent(down ? 0 : 1, code);
    }

    /** The screen last shown (Graphics.unlock). */
    public static java.awt.image.BufferedImage screen(Canvas c) {
        // A fresh copy each call; later drawing does not change it.
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(Display.WIDTH, Display.HEIGHT, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = b.getGraphics();
        c.drawShown(g, 0, 0);
        g.dispose();
        return b;
    }
}
