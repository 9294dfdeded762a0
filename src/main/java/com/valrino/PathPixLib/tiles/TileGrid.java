package com.valrino.PathPixLib.tiles;

import android.graphics.Rect;

import com.valrino.PathPixLib.Grid;

/** How a layer is split into tiles: here one tile, the whole board. */
public final class TileGrid {
    private final Rect bounds = new Rect();

    void setBounds(Grid grid) {
        if (grid != null) {
            grid.getViewRect(bounds);
        }
    }

    public int getTileCount() {
        return 1;
    }

    public Rect getBounds(Rect r) {
        r.set(bounds);
        return r;
    }
}
