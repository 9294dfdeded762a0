package com.valrino.PathPixLib.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.valrino.PathPixLib.Grid;
import com.valrino.PathPixLib.PuzzleActivity;

/** One layer of the board: draws every cell of the current grid in its own state. */
public final class TileViewSet extends View {
    private boolean solved;

    public TileViewSet(Context context) {
        super(context);
    }

    void setSolved(boolean solved) {
        this.solved = solved;
        invalidate();
    }

    void cancel() {
        removeCallbacks(null);
    }

    /** Draws the layer again; a full refresh also redraws what was drawn before. */
    public void refresh(boolean full) {
        invalidate();
    }

    /** The visible part of the board changed to rect. */
    public void update(Rect rect, boolean scrolling) {
        invalidate();
    }

    public void load() {
        setVisibility(VISIBLE);
    }

    public void unload() {
        setVisibility(INVISIBLE);
    }

    public void setVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Grid grid = PuzzleActivity.companion.getGrid();
        if (grid != null && grid.isLoaded()) {
            grid.drawCells(canvas, solved ? grid.getWinDrawingMode() : null);
        }
    }
}
