/*
 * Stand-in for the phone's platform (DoJa optional com.nttdocomo.opt.ui.j3d), written from the
 * game's calls: arrays of primitives that hold what the game writes. Type 4 is quads (four
 * vertices), 5 point sprites (one vertex and eight point-sprite values each); a vertex is x, y,
 * z; each primitive has one colour.
 */
package com.nttdocomo.opt.ui.j3d;

public class PrimitiveArray {
    private final int type;
    private final int param;
    private final int size;
    private final int[] vertexArray;
    private final int[] colorArray;
    private final int[] pointSpriteArray;

    public PrimitiveArray(int type, int param, int size) {
        int vertices;
        if (type == 4) {
            vertices = 4;
        } else if (type == 5) {
            vertices = 1;
        } else {
            throw new IllegalArgumentException("primitive type " + type);
        }
        if (size < 0) {
            throw new IllegalArgumentException("size " + size);
        }
        this.type = type;
        this.param = param;
        this.size = size;
        vertexArray = new int[size * vertices * 3];
        colorArray = new int[size];
        pointSpriteArray = new int[type == 5 ? size * 8 : 0];
    }

    public int getSize() {
        return size;
    }

    public int[] getVertexArray() {
        return vertexArray;
    }

    public int[] getColorArray() {
        return colorArray;
    }

    public int[] getPointSpriteArray() {
        return pointSpriteArray;
    }
}
