/*
 * Play view that keeps the visible area on the board. When play starts with the screen off the
 * board, it recentres on the board's fitted span: at once in START mode, animated in other modes
 * except AUTOSCROLL. During a fling that has left the board, it stops the scroller once the fling
 * is within 16 pixels of its end on both axes. The animated path sets mode AUTOSCROLL and stores
 * the target matrix; onModeChanged then cancels the animation, applies that matrix, and either
 * starts play or moves to the next mode. Pooled rects, points and matrices are released in the
 * same method that obtained them.
 */
package com.valrino.PathPixLib;

import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.Scroller;

import com.valrino.PathPixLib.tiles.TileViewSet;
import com.valrino.PixLib.Pools;
import com.valrino.PixLib.Span;
import com.valrino.PixLib.ZoomMatrix;
import com.valrino.common.log.Logger;

@SuppressWarnings("FieldCanBeLocal")
public final class CellScrollView extends PlayView {

    /**
     * The grid rectangle, filled once in the constructor; screen rects are clipped against it.
     */
    private final Rect puzzleRect;
    /**
     * A scratch span shared by computeMatrix, isOffBoard and onFlingUpdate; each method reads it
     * only right after filling it.
     */
    private final Span zoomHelper;

    public CellScrollView(PuzzleActivity play, Bundle savedState, PpzReader shuffleReader, Grid g) {
        super(play, savedState, shuffleReader, g);
        this.puzzleRect = new Rect();
        this.zoomHelper = new Span();
        g.getGridRect(this.puzzleRect);
    }

    /**
     * Computes a matrix centred on the rectangle of the board's fitted span.
     */
    private ZoomMatrix computeMatrix(com.valrino.PathPixLib.boards.Board board) {
        Span zc = board.fitSpan(this.zoomHelper);
        Rect rect = zc.toRect(Pools.companion.obtainRect());
        PointF center = Pools.companion.obtainPoint();
        center.set(rect.exactCenterX(), rect.exactCenterY());
        ZoomMatrix targetMatrix = Pools.companion.obtainMatrix();
        targetMatrix.set(this.getMatrix());
        ZoomMatrix mat = this.fitToPoint(center, targetMatrix);
        Pools.companion.release(rect);
        Pools.companion.release(center);
        Pools.companion.release(targetMatrix);
        return mat;
    }

    private void autoScrollTo(final com.valrino.PathPixLib.boards.Board board) {
        // The mode is set first, so onModeChanged treats the animation that follows as an
        // auto-scroll.
        this.setCurMode(PlayView.Mode.AUTOSCROLL);
        final ZoomMatrix mat = computeMatrix(board);
        // Saved so that onModeChanged can apply the final matrix even if the 500 ms translation is
        // cut short.
        this.setSavedMatrix(mat);
        PointF center = mat.getTranslation(Pools.companion.obtainPoint());
        this.animate().translationX(center.x).translationY(center.y).setDuration(500L).start();
        Pools.companion.release(center);
    }

    /**
     * True when the screen rect misses the grid rect entirely, or when the span fitted from the
     * visible part and cell 0's rect is not contained in the board. Rect.intersect clips srect in
     * place to the overlap.
     */
    private boolean isOffBoard(com.valrino.PathPixLib.boards.Board board) {
        Rect srect = this.toScreenRect(Pools.companion.obtainRect());
        boolean offBoard = true;
        if (srect.intersect(this.puzzleRect)) {
            Cell cell = board.getCell(0);
            Rect rect = cell.cellRect(Pools.companion.obtainRect());
            Span.fitRectsWithDefaults(this.zoomHelper, srect, rect, null, 4, null);
            Pools.companion.release(rect);
            offBoard = !board.containsSpan(this.zoomHelper);
        }
        Pools.companion.release(srect);
        return offBoard;
    }

    @Override
    public void onModeChanged(Mode nextMode) {
        if (this.getCurMode() != PlayView.Mode.AUTOSCROLL) {
            return;
        } else {
            // The listener is detached during cancel so it gets no cancel callback, then restored
            // for later animations.
            this.animate().setListener(null);
            this.animate().cancel();
            this.animate().setListener(this.getAnimatorListener());
            ZoomMatrix mat = this.getSavedMatrix(new ZoomMatrix());
            this.setMatrix(mat);
            this.saveTouchCenter();
            if (nextMode == PlayView.Mode.PLAY) {
                this.startPlay(mat);
            } else {
                this.transitionTo(nextMode);
            }
        }
    }

    @Override
    protected void onFlingUpdate(Grid grid, TileViewSet playtvs, Scroller flinger, ValueAnimator animation) {
        super.onFlingUpdate(grid, playtvs, flinger, animation);
        com.valrino.PathPixLib.boards.Board board = (com.valrino.PathPixLib.boards.Board) grid;
        Rect srect = this.toScreenRect(Pools.companion.obtainRect());
        if (!srect.intersect(this.puzzleRect)) {
            Logger.companion.log("srect " + srect + " and puzzrect " + this.puzzleRect + " are disjoint");
            Pools.companion.release(srect);
            // On this path rect was never obtained, so only srect goes back to the pool.
            return;
        }

        Cell firstCell = board.getCellAt(0, 0);
        Rect rect = firstCell.cellRect(Pools.companion.obtainRect());
        Span.fitRectsWithDefaults(this.zoomHelper, srect, rect, null, 4, null);
        // Acts only when the visible span has left the board. For example, a current x of 100
        // against a final x of 110 gives dx 10; if dy is also within 16, the fling ends at once.
        if (!board.containsSpan(this.zoomHelper)) {
            int dx = Math.abs(flinger.getCurrX() - flinger.getFinalX());
            int dy = Math.abs(flinger.getCurrY() - flinger.getFinalY());

            if (dx <= 16 && dy <= 16) {
                flinger.forceFinished(true);
            }
        }

        Pools.companion.release(srect);
        Pools.companion.release(rect);
    }

    @Override
    protected void startPlay(ZoomMatrix mat) {
        Mode curMode = this.getCurMode();
        com.valrino.PathPixLib.boards.Board board =
                (com.valrino.PathPixLib.boards.Board) PuzzleActivity.companion.getGrid();
        if (board == null) {
            super.startPlay(mat);
        } else if (this.isOffBoard(board)) {
            switch (curMode) {
                case START:
                    mat = this.computeMatrix(board);
                    super.startPlay(mat);
                    this.saveTouchCenter();
                    return;
                case AUTOSCROLL:
                    break;
                default:
                    this.autoScrollTo(board);
                    return;
            }

            super.startPlay(mat);
        } else {
            super.startPlay(mat);
        }
    }
}
