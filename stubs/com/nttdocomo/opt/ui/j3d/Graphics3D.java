/*
 * Stand-in for the phone's platform (DoJa optional com.nttdocomo.opt.ui.j3d), written from the
 * game's calls: the 3D renderer's calls on a Graphics (com.nttdocomo.ui.Graphics implements it:
 * the game casts its Graphics to this). It keeps the state and draws nothing.
 */
package com.nttdocomo.opt.ui.j3d;

public interface Graphics3D {
    void setScreenCenter(int x, int y);

    void enableSemiTransparent(boolean enabled);

    void setPrimitiveTextureArray(Texture texture);

    void setPrimitiveTexture(int index);

    void renderPrimitives(PrimitiveArray primitives, int attr);

    void renderPrimitives(PrimitiveArray primitives, int index, int length, int attr);

    void flush();
}
