package com.valrino.PathPixLib.views;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.tiles.TileViews;

/** Passes each cell change on to the tile views that draw the cell. */
public final class CellViews {
    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public void onCellChanged(Cell cell, long previousUpdate) {
            TileViews.companion.invalidateAll();
        }
    }
}
