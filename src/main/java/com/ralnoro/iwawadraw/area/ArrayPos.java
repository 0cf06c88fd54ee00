package com.ralnoro.iwawadraw.area;

/**
 * A region as a mask array indexed [x][y], and the canvas position of its element [0][0].
 */
public class ArrayPos {
    private final boolean[][] array;
    private final int x;
    private final int y;

    public ArrayPos(boolean[][] array, int x, int y) {
        this.array = array;
        this.x = x;
        this.y = y;
    }

    public boolean[][] getArray() {
        return array;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
