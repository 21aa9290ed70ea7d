/*
 * Stand-in for the phone's platform (DoJa optional com.nttdocomo.opt.ui.j3d), written from the
 * game's calls: fixed-point sine and cosine. A full turn is 4096 (the game steps 8 spokes by 512),
 * and the result is scaled by 4096 (the callers divide by 4096).
 */
package com.nttdocomo.opt.ui.j3d;

public class Math {
    public static int sin(int a) {
        return (int) java.lang.Math.round(java.lang.Math.sin(a * 2 * java.lang.Math.PI / 4096) * 4096);
    }

    public static int cos(int a) {
        return (int) java.lang.Math.round(java.lang.Math.cos(a * 2 * java.lang.Math.PI / 4096) * 4096);
    }
}
