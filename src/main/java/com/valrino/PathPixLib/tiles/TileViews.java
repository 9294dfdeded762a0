package com.valrino.PathPixLib.tiles;

import android.graphics.RectF;
import android.widget.FrameLayout;

import com.valrino.PathPixLib.Grid;
import com.valrino.PathPixLib.PlayView;
import com.valrino.PathPixLib.PuzzleActivity;

/**
 * The views that draw the board inside the PlayView, by layer: VIEW (the whole board) and PLAY
 * (the zoomed part being played). Here both layers are one view covering the whole board.
 */
public final class TileViews {

    public enum Layer {
        VIEW, PLAY
    }

    public static final Companion companion = new Companion();

    public static final class Companion {
        private TileViewSet tileSet;
        private final TileGrid tileGrid = new TileGrid();
        private int maxTiles;

        private Companion() {
        }

        public void init(PuzzleActivity play) {
            tileSet = new TileViewSet(play);
        }

        /** Adds the layer to the PlayView, sized to the board. */
        public void attach(PlayView pv) {
            Grid grid = PuzzleActivity.companion.getGrid();
            if (tileSet == null || grid == null) {
                return;
            }
            RectF bounds = grid.getViewRect(new RectF());
            pv.addView(tileSet, 0, new FrameLayout.LayoutParams(Math.round(bounds.width()), Math.round(bounds.height())));
        }

        public void detach(PlayView pv) {
            if (tileSet != null) {
                pv.removeView(tileSet);
            }
        }

        public void prepare() {
            tileGrid.setBounds(PuzzleActivity.companion.getGrid());
        }

        public TileViewSet getTileSet(Layer layer) {
            return tileSet;
        }

        public TileGrid getTileGrid(Layer layer) {
            return tileSet == null ? null : tileGrid;
        }

        public void setMaxTiles(int count) {
            maxTiles = count;
        }

        public boolean isSingleLayer() {
            return true;
        }

        /** Frees a layer; with a single layer the view layer still draws, so nothing is freed. */
        public void release(Layer layer) {
        }

        public void cancelAll() {
            if (tileSet != null) {
                tileSet.cancel();
            }
        }

        /** From now on the board is drawn as solved. */
        public void markSolved() {
            if (tileSet != null) {
                tileSet.setSolved(true);
            }
        }

        /** After a restart the board is drawn as a new puzzle again. */
        public void markUnsolved() {
            if (tileSet != null) {
                tileSet.setSolved(false);
            }
        }

        /** A cell changed: the board is drawn again. */
        public void invalidateAll() {
            if (tileSet != null) {
                tileSet.postInvalidate();
            }
        }
    }
}
