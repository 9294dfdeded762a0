package com.valrino.PathPixLib.boards;

import com.valrino.PathPixLib.Cell;
import com.valrino.PixLib.Span;

/** A grid as CellScrollView sees it: its cells and the span of grid units they cover. */
public interface Board {
    Cell getCell(int index);

    Cell getCellAt(int row, int col);

    /** Fills span with the grid units the board covers. */
    Span fitSpan(Span span);

    boolean containsSpan(Span span);
}
