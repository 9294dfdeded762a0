/*
 * Presents the square-cell grid as a Board for scrolling, giving cells by index or position and
 * the span of the whole board.
 */
package com.valrino.PathPixLib.geometry;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.boards.Board;
import com.valrino.PixLib.Span;

/** Board of square cells that scrolls to keep the board in view (CellScrollView). */
public final class CookieGrid extends RectGrid implements Board {

    @Override
    public Cell getCell(int index) {
        return cellByIndex(index);
    }

    @Override
    public Cell getCellAt(int row, int col) {
        return cellAt(row, col);
    }

    @Override
    public Span fitSpan(Span span) {
        // The span covers rows 0 to rows-1 and columns 0 to cols-1.
        span.set(0, 0, companion.getRows() - 1, companion.getCols() - 1);
        return span;
    }

    @Override
    public boolean containsSpan(Span span) {
        // The bounds are inclusive, so a span that reaches row rows or column cols lies outside.
        return span.getTop() >= 0 && span.getLeft() >= 0
                && span.getBottom() < companion.getRows() && span.getRight() < companion.getCols();
    }
}
