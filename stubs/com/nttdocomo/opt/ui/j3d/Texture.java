/*
 * Stand-in for the phone's platform (DoJa optional com.nttdocomo.opt.ui.j3d), written from the
 * game's calls: a texture, kept as the bytes it was made from (the renderer draws nothing).
 */
package com.nttdocomo.opt.ui.j3d;

public class Texture {
    private final byte[] data;
    private final boolean forModel;

    public Texture(byte[] data, boolean forModel) {
        this.data = data.clone();
        this.forModel = forModel;
    }
}
