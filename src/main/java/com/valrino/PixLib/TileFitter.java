package com.valrino.PixLib;

import android.graphics.Rect;

/**
 * Counts the tiles that cover a screen rect. Tiles have the tile rect's size and are laid edge to
 * edge on a grid through the tile rect's own position.
 */
@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public final class TileFitter {

    private int count;

    public TileFitter() {
    }

    /**
     * Counts the tiles that overlap screen; getCount returns the result. Example: screen
     * 0,0-100,100 and tile 1,1-51,51 give columns and rows starting at -49, 1 and 51, so 3 x 3 = 9.
     * An empty screen or tile counts 0.
     */
    public TileFitter fit(Rect screen, Rect tile) {
        int w = tile.width();
        int h = tile.height();
        if (w <= 0 || h <= 0 || screen.isEmpty()) {
            this.count = 0;
            return this;
        }
        // Right and bottom are exclusive, so the last pixel inside screen is used.
        int cols = floorDiv(screen.right - 1 - tile.left, w) - floorDiv(screen.left - tile.left, w) + 1;
        int rows = floorDiv(screen.bottom - 1 - tile.top, h) - floorDiv(screen.top - tile.top, h) + 1;
        this.count = cols * rows;
        return this;
    }

    public int getCount() {
        return this.count;
    }

    // Rounds toward minus infinity (Math.floorDiv needs API 24).
    private static int floorDiv(int a, int b) {
        int q = a / b;
        if ((a % b != 0) && ((a < 0) != (b < 0)))
            q--;
        return q;
    }
}
