/*
 * Lays out rows x cols square cells in content units, 100 per square with a 10-unit border. It
 * maps touch points to a row and column and finds cells by index, by position or by rect.
 * allocateCells makes the array, and setupPuzzle fills each cell from the loader and then closes
 * it. The sizing overload sets the cell size, margin, grid rect and view rect.
 */
package com.valrino.PathPixLib.geometry;

import android.graphics.Rect;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.Grid;
import com.valrino.PathPixLib.Grids.DoorCell;
import com.valrino.PathPixLib.PuzzleActivity;
import com.valrino.PixLib.Point;

import java.util.ArrayList;
import java.util.List;

/** Board of unit squares, rows x cols, one cell per square, with a border around it. */
public class RectGrid extends Grid {

    /** Content units per grid unit, and the border around the board. */
    private static final int UNIT = 100;
    private static final int BORDER = 10;

    @Override
    public Cell cellAt(int row, int col) {
        // Cells are stored row by row; for example, row 2, col 3 on a 5-column board is index 13.
        return isValidCell(row, col) ? getCells()[row * companion.getCols() + col] : null;
    }

    @Override
    protected Point toPoint(float x, float y) {
        // Floor is used rather than a cast, so a point just above or left of the board gives -1
        // instead of 0.
        int row = (int) Math.floor((y - companion.getMargin()) / getCellSize());
        int col = (int) Math.floor((x - companion.getMargin()) / getCellSize());
        return new Point(row, col);
    }

    @Override
    public Rect cellRectAt(int cellIndex, Rect r) {
        return getCells()[cellIndex].cellRect(r);
    }

    @Override
    public float cellSize(PuzzleActivity play) {
        return getCellSize();
    }

    @Override
    protected void allocateCells(int total) {
        setCells(new Cell[total]);
    }

    @Override
    public int cellCountFor(PuzzleActivity play) {
        return getDoubleCellCount();
    }

    @Override
    protected void setupPuzzle(PuzzleActivity play, int index) {
        loadPuzzleData();
        Cell[] cells = getCells();
        for (int i = 0; i < cells.length; ++i) {
            cells[i] = new DoorCell(i);
            cells[i].applyPalette(getLoader());
        }
        // The loader is closed only after every cell has read its palette.
        getLoader().close();
    }

    /** Board size in content units: the cells plus a border on every side. */
    @Override
    protected void setupPuzzle(PuzzleActivity play) {
        setCellSize(UNIT);
        updateMargin(BORDER);
        updateOriginX(BORDER);
        // For example, with 3 rows and 4 cols the grid rect runs from (10,10) to (410,310) and the
        // view rect is 420 by 320.
        getGridRect().set(BORDER, BORDER, BORDER + companion.getCols() * UNIT, BORDER + companion.getRows() * UNIT);
        getViewRect().set(0, 0, companion.getCols() * UNIT + 2 * BORDER, companion.getRows() * UNIT + 2 * BORDER);
    }

    @Override
    public Iterable<Cell> cellsIn(Rect rrt) {
        List<Cell> result = new ArrayList<>();
        Rect r = new Rect();
        for (Cell c : this) {
            // Every cell is tested, so the cost grows with the board; cells that only touch rrt's
            // edge are left out.
            if (Rect.intersects(c.cellRect(r), rrt)) {
                result.add(c);
            }
        }
        return result;
    }
}
