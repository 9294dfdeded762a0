package com.valrino.PathPixLib.geometry;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.PuzzleActivity;
import com.valrino.PathPixLib.PuzzleLoader;

/**
 * Board of blobs: rectangles of unit squares (com.valrino.PathPixLib.Grids.BlobGrid) that tile the
 * rows x cols grid. The blobs, their doors and their solution links come from the puzzle file.
 */
public final class BlobGrid extends RectGrid {

    /** The blob covering each unit square, row by row. */
    private com.valrino.PathPixLib.Grids.BlobGrid[] lookup = new com.valrino.PathPixLib.Grids.BlobGrid[0];

    public BlobGrid() {
        super();
        setWinDrawingMode(Cell.CellState.MOSAIC);
    }

    @Override
    public Cell cellAt(int row, int col) {
        return isValidCell(row, col) ? lookup[row * companion.getCols() + col] : null;
    }

    /** One slot per unit square; the number of blobs is only known once the file is read. */
    @Override
    protected void allocateCells(int total) {
        lookup = new com.valrino.PathPixLib.Grids.BlobGrid[total];
    }

    /** Reads the blobs, fills the unit-square lookup, then links each blob's doors to its neighbours'. */
    @Override
    protected void setupPuzzle(PuzzleActivity play, int index) {
        loadPuzzleData();
        PuzzleLoader loader = getLoader();
        Cell[] cells = new Cell[loader.getTotal()];
        for (int i = 0; i < cells.length; ++i) {
            com.valrino.PathPixLib.Grids.BlobGrid blob = new com.valrino.PathPixLib.Grids.BlobGrid(i);
            blob.applyPalette(loader);
            for (int row = blob.getTop(); row <= blob.getBottom(); ++row) {
                for (int col = blob.getLeft(); col <= blob.getRight(); ++col) {
                    if (isValidCell(row, col)) {
                        lookup[row * companion.getCols() + col] = blob;
                    }
                }
            }
            cells[i] = blob;
        }
        loader.close();
        setCells(cells);
        for (Cell c : cells) {
            ((com.valrino.PathPixLib.Grids.BlobGrid) c).resolveDoors();
        }
    }
}
