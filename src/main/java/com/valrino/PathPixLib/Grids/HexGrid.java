/*
 * Lays out hex cells whose boxes are 2*level wide and cellSize tall, with columns 1.5*level apart
 * and odd columns shifted down half a cell. setupMetrics sets both sizes from screen width and
 * queue size, and setupPuzzle builds the cells row-major and gives each its palette from the
 * loader. toPoint maps a pixel to a row and column through three skewed axes. cellsIn scans a
 * widened span and keeps the cells whose hex overlaps the rectangle.
 */
package com.valrino.PathPixLib.Grids;

import android.graphics.Rect;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.Grid;
import com.valrino.PathPixLib.PuzzleActivity;
import com.valrino.PixLib.Point;
import com.valrino.PixLib.Span;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class HexGrid extends Grid {

    public static final Companion companion = new Companion(null);
    /**
     * Static, so the latest setupMetrics call sets it for every HexGrid.
     */
    private static int          level;

    private final boolean hitsHex (HexCell c, float x, float y) {
        // Top-left corner of the cell's box: columns step by 1.5*level, and odd columns sit half a
        // cell lower.
        int icx = companion.getLevel() * 3 * c.getColumn() / 2;
        int icy =  Grid.getCellSize() * (c.getColumn() % 2 + 2 * c.getRow()) / 2;
        float v = coordY( icx + companion.getLevel(), icy );
        float v2 = coordY( x, y );

        // The point must fall strictly inside the hex's band on each axis.
        if (v2 <= v || v2 >= v + 2) {
            return false;
        }
        // The two diagonal bands are anchored at the box's left middle point, and each is also two
        // units wide.
        float r = coordQ(icx, icy + Grid.getCellSize() / 2);

        if (coordQ(x, y) <= r || coordQ(x, y) >= r + 2) {
            return false;
        }
        float s = coordR( icx, icy + Grid.getCellSize() /2);
        return coordR( x, y ) > s && coordR( x, y ) < s + 2;
    }

    private final boolean overlaps (HexCell c, Rect r) {
        if (c != null) {
            Rect cr = c.cellRect(new Rect());

            Rect inR = new Rect (r);

            if (inR.intersect(cr)) {
                // A touch along an edge has zero area and is not an overlap.
                if (inR.width() == 0 || inR.height() == 0) {
                    return false;
                }

                // A corner of r inside the hex is enough; failing that, an intersection with the
                // box at least level wide or half a cell tall is taken as covering part of the
                // hex.
                if (hitsHex(c, r.left, r.top)) {
                    return true;
                }
                if (hitsHex(c, r.right, r.top)) {
                    return true;
                }
                if (hitsHex(c, r.right, r.bottom)) {
                    return true;
                }
                if (hitsHex(c, r.left, r.bottom)) {
                    return true;
                }

                if (inR.width() >= companion.getLevel()) {
                    return true;
                }

                if (inR.height() >= Grid.getCellSize() / 2) {
                    return true;
                }
            }
        }

        return false;
    }

    public Rect getCellRect(int cellHeight, Rect r) {
        Intrinsics.checkNotNullParameter(r, "r");
        // Box for cellHeight cells each way, pulled back by one level and one cell height when a
        // margin is set.
        r.set(0, 0, 2 * companion.getLevel() * cellHeight, Grid.getCellSize() * cellHeight);
        if ( Grid.getMargin() > 0) {
            r.offset( Grid.getMargin() - companion.getLevel(),  Grid.getMargin() - Grid.getCellSize());
        }
        return r;
    }

    private final float coordY (float ax, float ay) {
        // Counts half-cell rows, so y = cellSize gives 2.
        return 2 * ay / Grid.getCellSize();
    }

    private final float coordQ (float ax, float ay) {
        // Q and R are skewed axes whose sum is 2x/level, which toPoint uses to recover the column.
        return ax / companion.getLevel() - 0.5F  + ay / Grid.getCellSize();
    }

    private final float coordR (float ax, float ay) {
        return ax / companion.getLevel() + 0.5F  - ay / Grid.getCellSize();
    }

    @Override
    protected Point toPoint(float ax, float ay) {
        float x = ax - Grid.getMargin();
        float y = ay - Grid.getMargin();
        int hy = (int)Math.floor(coordY(x, y));
        // With no margin, cellSize 56 and level 32, the point (50, 70) gives coordY 2.5, so hy is
        // 2; coordQ 2.31 and coordR 0.81 floor to 2 and 0, so hx is 0 and hz is (2-0)/2 = 1.
        int hx = (int)Math.floor(((int)Math.floor(coordQ(x, y)) + (int)Math.floor(coordR(x, y))) / 3.0f);
        // Odd columns sit half a row lower, so their parity is taken off before halving.
        int hz = (int)Math.floor((hy - hx % 2) / 2.0f);

        return new Point(hz, hx);
    }

    protected void setupMetrics (int queued) {
        // Wide screens with fewer than 24 queued get smaller cells: cellSize 48 and level 28
        // instead of 56 and 32.
        if (this.getScreenSize() > 1000 && queued < 6 * 4) {
            this.setCellSize(4 * 12);
            Companion.updateLevel(companion, 4 * 7);
        } else {
            this.setCellSize(4 * 14);
            Companion.updateLevel(companion, 4 * 8);
        }

    }

    @Override
    public Iterable<Cell> cellsIn (Rect R) {
        Intrinsics.checkNotNullParameter(R, "R");
        Point s = this.toPoint(R.left, R.top);
        Point e = this.toPoint(R.right - 1, R.bottom - 1);
        // One extra row above and below covers the half-row shift of odd columns.
        Span scan = new Span(s.getRow() - 1, s.getCol(), e.getRow() + 1, e.getCol());
        List<Cell> result = new ArrayList<>();
        Iterator<Point> iterator = scan.iterator();

        while (iterator.hasNext()) {
            HexCell c = (HexCell)this.cellAt(iterator.next());
            if (c != null) {
                if (this.overlaps(c, R)) {
                    result.add(c);
                }
            }
        }

        return result;
    }

    @Override
    public float cellSize(PuzzleActivity play) {
        Intrinsics.checkNotNullParameter(play, "play");
        // getZoomMode is 1 under the same test, so this returns 1 exactly on screens wider than
        // 1000 with fewer than 24 columns.
        return this.getZoomMode(play) == 0 ? 0.0F : (this.getScreenSize() > 1000 && Grid.getCols() < 6 * 4 ? 1.0F : 0.0F);
    }

    public int getZoomMode(PuzzleActivity play) {
        Intrinsics.checkNotNullParameter(play, "play");
        return this.getScreenSize() > 1000 && Grid.getCols() < 6 * 4 ? 1 : 0;
    }

    @Override
    protected void setupPuzzle(PuzzleActivity play) {
        Intrinsics.checkNotNullParameter(play, "play");
        // Width is cols*1.5*level plus half a level for the last box, so 10 columns at level 32
        // give 496; height adds half a cell for the shifted odd columns.
        this.getGridRect().set( 0,0, (3 * Grid.getCols() + 1) * companion.getLevel() / 2, (2 * Grid.getRows() + 1) * Grid.getCellSize() / 2);
        this.getGridRect().offset( Grid.getMargin(),  Grid.getMargin());
        this.getViewRect().set(this.getGridRect());
        this.getViewRect().inset(- Grid.getMargin(), - Grid.getMargin());
    }

    @Override
    protected void setupPuzzle(PuzzleActivity play, int queued) {
        Intrinsics.checkNotNullParameter(play, "play");
        this.setWinDrawingMode(Cell.CellState.MOSAIC);
        loadPuzzleData();
        Cell[] cc = new Cell[ Grid.getRows() *  Grid.getCols()];
        int total = cc.length;

        for(int l = 0; l < total; ++l) {
            // Stored row-major, matching cellAt's row*cols + col.
            cc[l] = new HexCell(l);
        }

        this.setCells(cc);

        for (Cell it : this) {
            it.applyPalette(this.getLoader());
        }

        // The loader is closed only after every cell has taken its palette.
        this.getLoader().close();
    }

    /** The screen width in pixels. */
    private int getScreenSize() {
        PuzzleActivity play = PuzzleActivity.companion.getActivity();
        return play == null ? 0 : play.getSParams().getWidth();
    }

    @Override
    public Cell cellAt(int row, int col) {
        return isValidCell(row, col) ? getCells()[row * Grid.getCols() + col] : null;
    }

    @Override
    public Rect cellRectAt(int cellIndex, Rect r) {
        return getCells()[cellIndex].cellRect(r);
    }

    /** build makes the cells. */
    @Override
    protected void allocateCells(int total) {
    }

    @Override
    public int cellCountFor(PuzzleActivity play) {
        return getDoubleCellCount();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private final void applyLevel(int value) {
            HexGrid.setLevel(value);
        }

        public static final void updateLevel(Companion owner, int value) {
            owner.applyLevel(value);
        }

        public final int getLevel() {
            return HexGrid.getLevel();
        }
    }

    public final static void setLevel (int _level) {
        level = _level;
    }

    public final static int getLevel () {
        return level;
    }
}
