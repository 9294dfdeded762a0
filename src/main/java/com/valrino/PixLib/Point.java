/*
 * Holds one grid cell as a final row and column, read through getters and printed as "(row,col)";
 * Span's iterator yields one per cell.
 */
package com.valrino.PixLib;

/** An immutable grid position: a row and a column. */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class Point {

    private final int row;
    private final int col;

    public Point(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return this.row;
    }

    public int getCol() {
        return this.col;
    }

    @Override public String toString() {
        return "(" + row + "," + col + ")";
    }
}
