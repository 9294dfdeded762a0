/*
 * Holds a puzzle board as a retained fragment: the cell array, its grouped end cells, and the
 * drawing and file code built on them. Board rows, columns, margin, origin and cell size are
 * static and shared by every Grid; the nested Companion is the only path to the row, column,
 * margin and origin setters outside the class. loadPuzzle sets the size from the catalog, has the
 * subclass allocate and set up cells, then gathers endpoints and attaches move history, in that
 * order. Paths are rebuilt from per-cell next and previous doors read from a ppz stream, checked
 * by validateEndpoints, and written back by writeTo in the same cell order. Images come either
 * from a scaled full drawing or from a crude per-cell bitmap cached under a lock and buildable on
 * a background task.
 */
package com.valrino.PathPixLib;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.valrino.PathPixLib.Cell.CellState;
import com.valrino.PathPixLib.PuzzleActivity.FrameData;
import com.valrino.PathPixLib.history.MoveHistory;
import com.valrino.PixLib.Pools;
import com.valrino.PixLib.Point;
import com.valrino.PixLib.ZoomMatrix;
import com.valrino.common.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply the geometry: lookup by row and column or by point, cell rectangles, cell
 * sizes and allocation of the cells array.
 */
public abstract class Grid extends Fragment implements Iterable<Cell> {
    /**
     * Static, so one value serves every Grid instance; the constructor zeroes it together with
     * originX, rows and cols, but cellSize is left as it was.
     */
    private static int margin;
    private static int originX;
    private static int rows;
    private static int cols;
    private static int cellSize;

    public final static Companion companion = new Companion();

    protected Cell[] cells;
    public CellState winDrawingMode;

    private boolean loaded;
    /**
     * Cells that report isGrouped after linkGroup, gathered once by buildEndpoints; the
     * completion, win, path-count and length checks scan only these, not the whole board.
     */
    private Cell[] endpoints;
    private boolean winPending;
    private boolean complete;
    /**
     * Built lazily and cleared on demand; every read-test-write goes through crudeLock because
     * RefreshTask may build it off the main thread.
     */
    private Bitmap crudeBitmap;
    /**
     * Stays -1 until loadPuzzle copies the activity's puzzle number; loadPuzzleData and
     * drawSavedImage both read it.
     */
    private int puzzleNumber = -1;
    private final PuzzleLoader loader = new PuzzleLoader();
    private final Rect viewRect = new Rect();
    private final Rect gridRect = new Rect();
    private final Object crudeLock = new Object();

    public Grid() {
        super();

        // Keeps the fragment instance, and with it the cells and loaded flag, across activity
        // configuration changes, so loadPuzzle returns early on the reused instance.
        setRetainInstance(true);

        // Zeroing the shared statics here affects every Grid at once, so a new instance starts
        // with a 0 by 0 board until loadPuzzle sets the size.
        companion.setRows(0);
        companion.setCols(0);
        companion.setMargin(0);
        companion.setOriginX(0);
    }

    public static void setMargin(int value) {
        margin = value;
    }

    public static void setOriginX(int value) {
        originX = value;
    }

    public static void setRows(int value) {
        rows = value;
    }

    public static void setCols(int value) {
        cols = value;
    }

    public static int getMargin() {
        return margin;
    }

    public static int getOriginX() {
        return originX;
    }

    public static int getRows() {
        return rows;
    }

    public static int getCols() {
        return cols;
    }

    /** Content units per grid unit. */
    public static int getCellSize() {
        return cellSize;
    }

    protected static void setCellSize(int value) {
        cellSize = value;
    }

    /** The built-in theme the play screen uses for every geometry. */
    public static int defaultTheme() {
        return android.R.style.Theme_Black_NoTitleBar;
    }

    /**
     * Computed from the shared rows and cols, so it can differ from getCellTotal, which reads the
     * cells array length; loadPuzzle uses this value to size the allocation.
     */
    public int getCellCount() {
        return companion.getRows() * companion.getCols();
    }

    protected void updateMargin(int margin) {
        companion.setMargin(margin);
    }

    protected void updateOriginX(int originX) {
        companion.setOriginX(originX);
    }

    protected Rect getViewRect() {
        return viewRect;
    }

    protected Rect getGridRect() {
        return gridRect;
    }

    /**
     * Copies into the caller's rectangle and returns it, so callers never hold the internal
     * gridRect; the other three copy accessors work the same way.
     */
    public RectF getGridRect(RectF r) {
        r.set(gridRect);
        return r;
    }

    public Rect getGridRect(Rect r) {
        r.set(gridRect);
        return r;
    }

    public RectF getViewRect(RectF r) {
        r.set(viewRect);
        return r;
    }

    public Rect getViewRect(Rect r) {
        r.set(viewRect);
        return r;
    }

    public abstract Cell cellAt(int row, int col);

    /**
     * The point is in grid coordinates; the subclass's toPoint turns it into a row and column
     * before the row and column lookup.
     */
    public Cell cellAt(PointF gridPt) {
        return cellAt(toPoint(gridPt.x, gridPt.y));
    }

    public Cell cellAt(Point rc) {
        return cellAt(rc.getRow(), rc.getCol());
    }

    protected abstract Point toPoint(float x, float y);

    public Cell cellByIndex(int index) {
        // Any index below 0 or at or past the array length yields null instead of an
        // ArrayIndexOutOfBoundsException.
        if(index < 0 || getCellTotal() <= index) {
            return null;
        }
        return cells[index];
    }

    public boolean isValidCell(int row, int col) {
        return row >= 0 && companion.getRows() > row && col >= 0 && companion.getCols() > col;
    }

    public abstract Rect cellRectAt(int cellIndex, Rect r);

    public abstract float cellSize(PuzzleActivity play);

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isWinPending() {
        // Both flags must hold: updateWin sets winPending, but a later checkComplete that clears
        // complete also hides the win.
        return winPending && complete;
    }

    public CellState getWinDrawingMode() {
        return winDrawingMode;
    }

    public void setWinDrawingMode(CellState winDrawingMode) {
        this.winDrawingMode = winDrawingMode;
    }

    protected PuzzleLoader getLoader() {
        return loader;
    }

    protected Cell[] getCells() {
        return cells;
    }

    public boolean checkComplete() {
        // Only endpoints of multi-cell groups that are unsolved block completion; an empty
        // endpoints array, or one holding only single-cell groups, leaves the board complete.
        for (Cell c : endpoints) {
            if (!c.isMultiGroup() || c.isGroupSolved()) continue;
            complete = false;
            return false;
        }
        complete = true;
        return true;
    }

    public boolean allPathsLinked() {
        for (Cell c : endpoints) {
            PPath p = c.getGroup();
            // The head test makes each multi-cell path count once, from its head endpoint, rather
            // than once per end.
            if (p != null && 1 < p.getLength() && p.isHead(c) && !p.allCellsLinked()) {
                return false;
            }
        }
        return true;
    }

    public void thinPartialPaths() {
        for (Cell c : endpoints) {
            PPath p = c.getGroup();
            // Same predicate as allPathsLinked: each unlinked path longer than one cell is shrunk
            // fully and then drawn thin.
            if (p != null && 1 < p.getLength() && p.isHead(c) && !p.allCellsLinked()) {
                p.shrinkFully(this);
                p.setMode(CellState.THIN);
            }
        }
    }

    public int getCellTotal() {
        return cells.length;
    }

    /** The puzzle's paths: one for each pair of numbered end cells and one for each single cell. */
    public int getPathCount() {
        // Multi-group endpoints add 1 and others add 2, so with two multi-group ends and two
        // single cells the sum is 1+1+2+2 = 6 and the result is 3.
        int ends = 0;
        for (Cell c : endpoints) {
            ends += c.isMultiGroup() ? 1 : 2;
        }
        return ends / 2;
    }

    public int getDoubleCellCount() {
        return 2 * getCellTotal();
    }

    public int applyLevel(List<? extends Cell> unfinishedCellList, int touchedLevel) {
        // Clamps the level: below 0 becomes 0, and at or above the palette's color count it
        // becomes 1, not the top color.
        if(touchedLevel < 0) {
            touchedLevel = 0;
        } else if(touchedLevel >= Cell.companion.getColorCount()) {
            touchedLevel = 1;
        }
        for(Cell c : unfinishedCellList) {
            c.setPaletteIndex(touchedLevel);
        }
        // calculate return result.
        if(0 == touchedLevel) {
            touchedLevel = 0;
        } else if(touchedLevel ==  Cell.companion.getColorCount() - 1) {
            touchedLevel = 1;
        } else {
            ++touchedLevel;
        }

        return touchedLevel;
    }

    /**
     * Sums group sizes over unsolved multi-group endpoints and gives up as soon as the running sum
     * passes twice sollength; with sollength 5 a sum of 11 returns false.
     */
    public boolean groupSizesWithin(int sollength) {
        int sum = 0;
        for (Cell c : endpoints) {
            if (c.isMultiGroup() && !c.isGroupSolved()) {
                sum += c.getGroupSize();

                if (sum > 2 * sollength) return false;
            }
        }

        return true;
    }

    public void collectUnfinished(List<Cell> unfinishedCellList) {
        // The list is cleared first, then filled with every cell on the board, not only endpoints,
        // whose group is unsolved.
        unfinishedCellList.clear();
        for (Cell c : this) {
            if (!c.isGroupSolved()) {
                unfinishedCellList.add(c);
            }
        }
    }

    public void updateWin(boolean show) {
        // winPending is set only when show is requested and the board is already complete; only
        // then do the endpoint paths switch to winDrawingMode.
        winPending = show && complete;
        if (isWinPending()) {
            List<PPath> paths = new ArrayList<PPath>();
            for (Cell c : endpoints) {
                PPath p = c.getGroup();
                if (p != null) {
                    paths.add(p);
                }
            }
            for (PPath p : paths) {
                p.setMode(winDrawingMode);
            }
        }
    }

    public void loadPuzzle(PuzzleActivity play) {
        // A retained, already-loaded fragment keeps its board; nothing below runs a second time.
        if (loaded) {
            return;
        }
        MoveHistory.companion.reset();

        puzzleNumber = play.getPuzzleNumber();

        PuzzleCatalog.Entry entry = PuzzleCatalog.INSTANCE.forPuzzle(puzzleNumber);

        companion.setRows(entry.getRows());
        companion.setCols(entry.getCols());

        // Rows and cols must be set first, because getCellCount multiplies the shared values just
        // copied from the catalog entry.
        allocateCells(getCellCount());

        setupPuzzle(play, puzzleNumber);

        // Runs between the two setup calls: the indexed setup must have filled cells before
        // linkGroup and isGrouped can find endpoints, and the second setup sees them gathered.
        buildEndpoints();

        setupPuzzle(play);

        // History is attached last, after the board and its cell count for this activity are
        // final.
        MoveHistory.companion.attach(this, cellCountFor(play));

        loaded = true;
    }

    protected abstract void allocateCells(int total);

    public abstract int cellCountFor(PuzzleActivity play);

    protected abstract void setupPuzzle(PuzzleActivity play, int index);

    protected abstract void setupPuzzle(PuzzleActivity play);

    protected void loadPuzzleData() {
        // load takes the shared size and the puzzle number; on failure the fatal log is followed
        // by throw null, which raises a NullPointerException.
        if (!loader.load(companion.getRows(), companion.getCols(), puzzleNumber)) {
            Logger.companion.fatal("readPuzzleData: can't open ppz file");
            throw null;
        }

        loader.parse();

        // Colors are collected from the parsed data before applyPalette hands the loader to Cell,
        // so the palette sees them.
        loader.collectColors();

        Cell.companion.applyPalette(loader);
    }

    protected void setCells(Cell[] cells) {
        this.cells = cells;

    }

    /**
     * Header version 0 means the direct format. Otherwise each cell holds two bytes, next door
     * then previous door, in iteration order, which is the same order writeTo uses.
     */
    private boolean readCells(PpzReader is) {
        if (is.getHeaderVersion() == 0) {
            return readCellsDirect(is);
        }
        // Here every byte value goes to getDoor; only a read error stops the loop, and cells
        // already visited keep their new doors.
        for (Cell c : this) {
            Door next = readDoor(is, c);
            if(next == null) {
                return false;
            }
            c.setNextDoor(next);
            Door prev = readDoor(is, c);
            if(prev == null) {
                return false;
            }
            c.setPrevDoor(prev);
        }
        return true;
    }

    private boolean readCellsDirect(PpzReader is) {
        for (Cell c : this) {
            // Each cell takes two bytes, next then previous; an error flag or a null door ends the
            // read with false.
            Door next = readDoorOrDefault(is, c);
            if (is.hasError() || next == null) {
                return false;
            }
            c.setNextDoor(next);
            Door prev = readDoorOrDefault(is, c);
            if (is.hasError() || prev == null) {
                return false;
            }
            c.setPrevDoor(prev);
        }

        return true;
    }

    protected Door readDoorOrDefault(PpzReader ib, Cell C) {
        // The mask turns the signed byte into 0..255, so a stored -1 arrives as 0xFF.
        int d = ib.readByte() & 0xFF;
        if (ib.hasError()) {
            return null;
        }
        // Both 0 and 0xFF mean no door; any other value is looked up on the cell, e.g. byte 3
        // calls getDoor(3).
        if(d != 0 && d != 0xFF) {
            return C.getDoor(d);
        }
        return BoardType.companion.getNoDoor();
    }

    public boolean load(PpzReader is) {
        boolean valid;
        // A null reader counts as valid and goes straight to a path reset below.
        if(null != is) {
            if (!readCells(is)) {
                // After a failed read the reader is reset and the result is false; paths are
                // rebuilt below only when the reader is null or closed.
                is.reset();
                valid = false;
            } else {
                valid = validateEndpoints();
            }
        } else {
            valid = true;
        }
        // Runs after validation too, so a reader that is closed at this point has any validated
        // paths replaced by fresh ones.
        if (is == null || is.isClosed()) {
            resetPaths();
        }
        return valid;
    }

    protected Door readDoor(PpzReader ib, Cell C) {
        // Unlike readDoorOrDefault, no byte value is treated as no door here; every value is
        // passed to getDoor.
        int d = ib.readByte() & 0xFF;
        if (ib.hasError()) {
            return null;
        }

        return C.getDoor(d);
    }

    private boolean validateEndpoints() {
        Door nullD = BoardType.companion.getNoDoor();

        // Loaded doors replace the board state, so recorded moves are dropped before any cell is
        // reset.
        MoveHistory.companion.clear();

        boolean valid = true;
        // An endpoint linked both forward and back is reset and marks the data invalid.
        for (Cell c : endpoints) {
            if ((c.getNextDoor() != nullD) && (c.getPrevDoor() != nullD)) {
                c.reset();

                valid = false;
            }
        }

        // Each endpoint with no previous door starts a path; if the factory cannot build one from
        // it, the data is invalid.
        for (Cell c : endpoints) {
            if ((c.getPrevDoor() != nullD) || (PPath.factory.build(this, c) != null)) continue;
            valid = false;
        }

        // Any cell still without a group is repaired: an endpoint gets a fresh single-cell path, a
        // loose cell with a stray door is reset, and either case marks the data invalid.
        for (Cell c : this) {
            if (null == c.getGroup()) {
                if (c.isGrouped()) {
                    c.reset();

                    PPath.factory.create(c);
                } else if ((c.getPrevDoor() != nullD) || (c.getNextDoor() != nullD)) {
                    c.reset();
                } else {
                    continue;
                }

                valid = false;
            }
        }

        // Final draw modes: size 1 is SINGLETON, a solved group COMPLETE, anything else THIN.
        for (Cell c : endpoints) {
            PPath p = c.getGroup();
            if (p != null) {
                p.setMode(c.getGroupSize() == 1 ? CellState.SINGLETON : (c.isGroupSolved() ? CellState.COMPLETE : CellState.THIN));
            }
        }

        // Loading never shows a win; completion is then recomputed from the rebuilt paths.
        updateWin(false);

        checkComplete();

        return valid;
    }

    public void reset() {
        MoveHistory.companion.clear();
        resetPaths();
    }

    private void buildEndpoints() {
        // linkGroup must run on every cell before isGrouped is asked in the next loop.
        for (Cell c : this) {
            c.linkGroup();
        }

        // The capacity is the board size, an upper bound on how many endpoints there can be.
        ArrayList<Cell> ep = new ArrayList<Cell>(getCellTotal());

        for (Cell c : this) {
            if (c.isGrouped()) ep.add(c);

        }

        endpoints = new Cell[ep.size()];
        for (int i = 0; i < endpoints.length; ++i) {
            endpoints[i] = ep.get(i);
        }
    }

    private void resetPaths() {
        // Drops history and any pending win, gives every endpoint a fresh path and clears all
        // other cells' groups, then rechecks completion.
        MoveHistory.companion.clear();

        updateWin(false);

        for (Cell c : this) {
            if (c.isGrouped()) PPath.factory.create(c);
            else c.setGroup(null);
        }

        checkComplete();
    }

    /**
     * Leaves every cell, endpoints included, with no group; callers rebuild paths after it.
     */
    private void clearPaths() {
        MoveHistory.companion.clear();

        for (Cell c : this) {
            c.setGroup(null);
        }
    }

    private void relinkEndpoints() {
        clearPaths();
        for (Cell c : endpoints) {
            // buildFrom follows stored doors from each endpoint; resulting groups become SINGLETON
            // for one cell and COMPLETE otherwise, never THIN.
            PPath.factory.buildFrom(c);
            PPath p = c.getGroup();
            if (p != null) {
                p.setMode(c.getGroupSize() == 1 ? CellState.SINGLETON : CellState.COMPLETE);
            }
        }
        checkComplete();
    }

    public void solve() {
        MoveHistory.companion.clear();

        relinkEndpoints();

        // complete is forced true after relinking, whatever checkComplete just found, and
        // updateWin(false) keeps the win hidden.
        complete = true;
        updateWin(false);
    }

    public MoveResult tryMove(PPath curPath, final Cell touchCell) {

        // Touching the path's own tail is reported and changes nothing.
        if (curPath.isTail(touchCell)) {
            return MoveResult.ATTOUCH;
        }
        // The door leads from the current tail toward the touched cell; a cell that is not a
        // neighbour gives a door whose isDoor is false.
        Door dc = curPath.getTail().findDoor(touchCell);

        if (!dc.isDoor()) {
            return MoveResult.BADDIR;
        }

        MoveResult gr = curPath.checkGrow(dc);
        if (MoveResult.CANGROW == gr) {
            // The old tail is touched before growing, so the mark lands on the cell being extended
            // from.
            curPath.getTail().touch();

            curPath.grow(this, dc);

            return MoveResult.DIDGROW;
        }

        // A complete path may still step back: when canShrink accepts the door, the move is
        // handled as a shrink.
        if ((MoveResult.ALREADYCOMPLETE == gr) && (curPath.canShrink(dc))) {
            gr = MoveResult.CANSHRINK;
        }

        if (MoveResult.CANSHRINK == gr) {
            // Shrink first, then touch, so the mark lands on the new tail.
            curPath.shrink(this);
            curPath.getTail().touch();
            return MoveResult.DIDSHRINK;
        }
        // Any other checkGrow result, such as BLOCKED or LENGTHMISMATCH, goes back unchanged with
        // the path untouched.
        return gr;
    }

    public void drawCells(Canvas cvs, CellState drawMode) {
        // One pooled rectangle is refilled by cellRect for each cell and released after the loop.
        Rect rrt = Pools.companion.obtainRect();
        for (Cell c : this) {
            c.drawCell(cvs, c.cellRect(rrt), drawMode);
        }
        Pools.companion.release(rrt);
    }

    public boolean writeTo(PpzWriter ob) {
        // Iteration order and next-then-previous byte order must match readCells; writing stops at
        // the first failed byte.
        for (Cell c : this) {
            if (!writeDoor(ob, c, c.getNextDoor())) {
                return false;
            }

            if (!writeDoor(ob, c, c.getPrevDoor())) {
                return false;
            }
        }
        return true;
    }

    protected boolean writeDoor(PpzWriter ob, Cell C, Door D) {
        // A null door is stored as the no-door index, so every cell always writes exactly two
        // bytes.
        if (D == null) {
            D = BoardType.companion.getNoDoor();
        }
        return ob.writeByte(D.getIndex());
    }

    public abstract Iterable<Cell> cellsIn(Rect rrt);

    public boolean saveImage(File outFile, CellState drawMode, FrameData frameData) {
        BoardType geometry = BoardType.companion.getCurrent();
        // Boards over 5000 cells use the crude block image unless the geometry is BLOB or HEX,
        // which always take the full drawing.
        if (getCellCount() > 5000 && geometry != BoardType.BLOB && geometry != BoardType.HEX) {
            return saveCrudeImage(outFile, drawMode, frameData);
        }
        boolean saved = false;
        Rect outBounds = new Rect(0, 0, 400, 400);
        ZoomMatrix zoom = new ZoomMatrix();
        RectF frameRect = getViewRect(new RectF());
        // A negative inset grows the view rectangle outward by the frame padding on every side.
        frameRect.inset(-frameData.getTotalPadding(), -frameData.getTotalPadding());
        // Scales the framed view to fit a 400 by 400 box, centered; an 800 by 600 view with no
        // padding maps at 0.5 to 400 by 300.
        zoom.setRectToRect(frameRect, new RectF(outBounds), Matrix.ScaleToFit.CENTER);
        Rect roundedRect = new Rect();
        frameRect.round(roundedRect);
        Rect bitmapRect = zoom.mapRect(new Rect(), roundedRect);
        // The mapped size keeps the centering offset, so it is moved to the origin to give the
        // bitmap's width and height.
        bitmapRect.offsetTo(0, 0);
        Bitmap bitmap = Bitmap.createBitmap(bitmapRect.width(), bitmapRect.height(), Bitmap.Config.ARGB_8888);
        // Only HEX gets a black fill; other geometries start from a transparent bitmap.
        if (BoardType.companion.getCurrent() == BoardType.HEX) {
            bitmap.eraseColor(Color.BLACK);
        }
        Canvas canvas = new Canvas(bitmap);
        ZoomMatrix drawMatrix = new ZoomMatrix(zoom.getScale());
        // Scales, then shifts content by the padding minus originX on both axes, so the frame
        // drawn around the view rectangle lands inside the bitmap.
        drawMatrix.preTranslate((float) -companion.getOriginX() + frameData.getTotalPadding(), (float) -companion.getOriginX() + frameData.getTotalPadding());
        canvas.setMatrix(drawMatrix);
        drawFrameData(canvas, frameData);
        drawCells(canvas, drawMode);
        try {
            BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(outFile));
            // PNG is lossless, so the quality argument 0 is ignored by the compressor.
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            stream.close();
        } catch (FileNotFoundException e) {
            Logger.companion.log("FileNotFoundException: '" + outFile + '\'');
        } catch (IOException e) {
            Logger.companion.log("IOException: '" + outFile + '\'');
        }
        // The bitmap is recycled whether or not the file was written; exceptions are only logged
        // and leave saved false.
        bitmap.recycle();
        return saved;
    }

    private boolean saveCrudeImage(File file, CellState drawMode, FrameData frameData) {
        // Both branches use 4 pixels per cell; the activity's frame data is passed only when it
        // has padding.
        Bitmap bitmap = frameData.getTotalPadding() > 0 ? makeCrudeBitmap(drawMode, 4, frameData) : makeCrudeBitmap(drawMode, 4, new FrameData());
        try {
            BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
            boolean compress = bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            stream.close();
            return compress;
        } catch (IOException e) {
            Logger.companion.log("outFile: '" + file + "': " + e);
            return false;
        }
    }

    // Draws every cell as a block of `scale` pixels, surrounded by a frame of `scale` pixels when the frame is set.
    private Bitmap makeCrudeBitmap(CellState drawMode, int scale, FrameData frameData) {
        // Only RECT and COOKIE always work; BLOB needs PICTURE mode, and any other geometry logs a
        // fatal error and throws.
        switch (BoardType.companion.getCurrent()) {
            case RECT:
            case COOKIE:
                break;
            case BLOB:
                if (drawMode != CellState.PICTURE) {
                    Logger.companion.fatal("can only make Blob crude bmp for dm = PICTURE");
                    throw null;
                }
                break;
            default:
                Logger.companion.fatal("cannot make crude maps for geometry = " + BoardType.companion.getCurrent());
                throw null;
        }
        // A background of 0 means no fill, so only THUMB mode paints the normal cell background.
        int background = drawMode == CellState.THUMB ? Cell.companion.getNormalBgColor() : 0;
        int border = frameData.getTotalPadding() > 0 ? scale : 0;
        Rect rect = Pools.companion.obtainRect();
        int padding = 2 * border;
        // The bitmap is cols and rows times scale plus a border each side; 100 by 80 cells at
        // scale 4 with a frame gives 408 by 328.
        rect.set(0, 0, companion.getCols() * scale + padding, companion.getRows() * scale + padding);
        Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = Pools.companion.obtainCanvas();
        canvas.setBitmap(bitmap);
        if (border > 0) {
            float borderF = border;
            // Scales the outer frame's share of the padding down to the border; outer width 3 of
            // padding 8 with border 4 rounds 1.5 to 2.
            int outer = Math.round(frameData.getOuterFrameWidth() * borderF / frameData.getTotalPadding());
            // Any split other than all-inner or all-outer is snapped to half the border, so outer
            // width 1 of 8 (rounding to 1) becomes 2.
            if (outer != 0 && outer != border) {
                outer = Math.round(borderF / 2.0F);
            }
            Paint paint = Pools.companion.obtainPaint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(false);
            // No outer share: the whole border is inner frame color.
            if (outer == 0) {
                bitmap.eraseColor(frameData.getInnerFrameColor());
                rect.inset(border, border);
            } else if (outer != border) {
                bitmap.eraseColor(frameData.getOuterFrameColor());
                rect.inset(outer, outer);
                paint.setColor(frameData.getInnerFrameColor());
                canvas.drawRect(rect, paint);
                int inner = border - outer;
                rect.inset(inner, inner);
            } else {
                bitmap.eraseColor(frameData.getOuterFrameColor());
                rect.inset(border, border);
            }
            // The background covers only the area left inside the frame, under the cells.
            if (background != 0) {
                paint.setColor(background);
                canvas.drawRect(rect, paint);
            }
            Pools.companion.release(paint);
        } else if (background != 0) {
            bitmap.eraseColor(background);
        }
        Rect cellRect = Pools.companion.obtainRect();
        for (Cell c : this) {
            // locate places each cell at its scale-sized block offset by the border, reusing one
            // pooled rectangle.
            c.drawBorder(canvas, c.locate(scale, border, cellRect), drawMode);
        }
        Pools.companion.release(cellRect);
        Pools.companion.release(canvas);
        Pools.companion.release(rect);
        return bitmap;
    }

    private void ensureCrudeBitmap() {
        // With no current activity nothing is built and the cache stays as it was.
        PuzzleActivity play = PuzzleActivity.companion.getActivity();
        if (play != null) {
            FrameData frameData = play.getLData().getPicFD();
            // The null test and the build share the lock, so concurrent callers build at most once
            // per clear; a framed picture uses 4 pixels per cell, an unframed one 1.
            synchronized (crudeLock) {
                if (crudeBitmap == null) {
                    crudeBitmap = frameData.getTotalPadding() > 0 ? makeCrudeBitmap(CellState.PICTURE, 4, frameData) : makeCrudeBitmap(CellState.PICTURE, 1, new FrameData());
                }
            }
        }
    }

    /**
     * May return null when no activity exists and nothing was cached earlier.
     */
    public Bitmap getCrudeBitmap() {
        ensureCrudeBitmap();
        return crudeBitmap;
    }

    /**
     * The next getCrudeBitmap or refresh task rebuilds from the current board.
     */
    public void clearCrudeBitmap() {
        synchronized (crudeLock) {
            crudeBitmap = null;
        }
    }

    public void prepare() {
    }

    @Override
    public Iterator<Cell> iterator() {
        // A fixed-size list view over the cells array, visiting index order; calling remove on
        // this iterator throws UnsupportedOperationException.
        return Arrays.asList(cells).iterator();
    }

    /**
     * Returned by tryMove, directly or through checkGrow; each constant carries a short message.
     */
    public enum MoveResult {
        NULLCELL("new cell is null"),
        ATTOUCH("at touchcell"),
        BADDIR("dir to new cell is illegal"),
        CANGROW("can grow"),
        CANSHRINK("can shrink"),
        DIDGROW("grew path"),
        DIDSHRINK("shrank curpath"),
        BLOCKED("blocked by wall"),
        ALREADYCOMPLETE("path is already complete"),
        CANNOTJOINTOCOMPLETE("the path at new cell is already complete"),
        MUSTJOINTOENDCELL("new cell is not the last cell of its path"),
        LENGTHMISMATCH("must connect to a path with the same sollength"),
        WRONGTOTALLENGTH("sum of path lengths not correct"),
        COLORMISMATCH("path colors do not match"),
        PATHTOOLONG("adding an empty cell makes path too long");

        private final String message;

        MoveResult(final String errmess) {
            this.message = errmess;
        }
    }

    public void drawCachedBitmap(Canvas cvs) {
        // Builds the crude bitmap on the calling thread if no cached one exists.
        Bitmap bmp = getCrudeBitmap();
        if (bmp != null) {
            drawBitmap(cvs, bmp);
        }
    }

    public void drawSavedImage(PuzzleActivity play, Canvas cvs) {
        // The asset stream is chosen by this grid's puzzle number, so it is -1 before loadPuzzle.
        final InputStream ins = play.openAssetStream(puzzleNumber);
        if(ins != null) {
            final Bitmap bmp = BitmapFactory.decodeStream(ins);
            try {
                ins.close();
            } catch (IOException e) {
                // give up
            }

            // A corrupt or truncated image decodes to no bitmap, and nothing is drawn.
            if (bmp != null) {
                drawBitmap(cvs, bmp);
            }
        }
    }

    public void startRefreshTask() {
        // Skips the task when a cached bitmap exists; the task itself builds under the lock, so a
        // second task started meanwhile finds the bitmap ready.
        synchronized (crudeLock) {
            if (crudeBitmap == null) {
                new RefreshTask().execute();
            }
        }
    }

    private static final class RefreshTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... ignore) {
            // Works on whatever grid the activity companion reports when the task runs, which need
            // not be the instance that started it.
            Grid g = PuzzleActivity.companion.getGrid();
            if(g != null) {
                g.ensureCrudeBitmap();
            }
            return null;
        }
    }

    private void drawBitmap(Canvas cvs, Bitmap bmp) {
        Rect vr = getViewRect(Pools.companion.obtainRect());
        Rect br = Pools.companion.obtainRect();
        br.set(0, 0, bmp.getWidth(), bmp.getHeight());
        Paint ptG = Pools.companion.obtainPaint();
        // Filtering off keeps each crude pixel a hard-edged block when stretched to the view
        // rectangle.
        ptG.setFilterBitmap(false);
        cvs.drawBitmap(bmp, br, vr, ptG);
        Pools.companion.release(ptG);
        Pools.companion.release(br);
        Pools.companion.release(vr);
    }

    public void drawFrameData(Canvas cvs, FrameData fd) {
        if(fd.getTotalPadding() <= 0) return;
        // The outer color covers the full padding, then the inner color is drawn over the band
        // nearest the view; total 10 and inner 4 leave an outer band of 6.
        Grid.companion.drawFrame(cvs, viewRect, fd.getTotalPadding(), fd.getOuterFrameColor());
        Grid.companion.drawFrame(cvs, viewRect, fd.getInnerFrameWidth(), fd.getInnerFrameColor());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public static final class Companion {

        /**
         * Private constructor: the single static instance is the only one.
         */
        private Companion() {
        }

        private void setMargin(int margin) {
            Grid.setMargin(margin);
        }

        private void setOriginX(int originX) {
            Grid.setOriginX(originX);
        }

        private void setRows(int rows) {
            Grid.setRows(rows);
        }

        private void setCols(int cols) {
            Grid.setCols(cols);
        }

        public int getMargin() {
            return Grid.getMargin();
        }

        public int getOriginX() {
            return Grid.getOriginX();
        }

        public int getRows() {
            return Grid.getRows();
        }

        public int getCols() {
            return Grid.getCols();
        }

        /**
         * Draws up to four bands of framePadding width around r; the top and bottom bands span the
         * corners, the side bands only r's height.
         */
        public void drawFrame(final Canvas cvs, final Rect r, final int framePadding, final int frameColor) {
            if(framePadding <= 0) return;
            final Paint ptG = Pools.companion.obtainPaint();
            ptG.setAntiAlias(false);
            ptG.setStyle(Paint.Style.FILL);
            ptG.setColor(frameColor);

            final Rect clip = Pools.companion.obtainRect();
            cvs.getClipBounds(clip);
            // A band is drawn only where the canvas clip reaches beyond that edge of r, so sides
            // outside the visible area cost no drawing.
            if (clip.top < r.top) {
                cvs.drawRect(r.left - framePadding, r.top - framePadding, r.right + framePadding, r.top, ptG);
            }
            if (clip.bottom > r.bottom) {
                cvs.drawRect(r.left - framePadding, r.bottom, r.right + framePadding, r.bottom + framePadding, ptG);
            }
            if (clip.left < r.left) {
                cvs.drawRect(r.left - framePadding, r.top, r.left, r.bottom, ptG);
            }
            if (clip.right > r.right) {
                cvs.drawRect(r.right, r.top, r.right + framePadding, r.bottom, ptG);
            }

            Pools.companion.release(clip);
            Pools.companion.release(ptG);

        }
    }
}
