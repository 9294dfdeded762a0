package com.valrino.PixLib;

import android.graphics.Rect;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A rectangle of grid cells. All four edges are inclusive: top 2, left 5, bottom 3, right 7 holds
 * 2 rows by 3 columns. A span whose bottom is above top, or right left of left, is empty.
 */
@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public final class Span implements Iterable<Point> {

    private int top;
    private int left;
    private int bottom = -1;
    private int right = -1;

    /** An empty span: 0,0 to -1,-1. */
    public Span() {
    }

    public Span(int top, int left, int bottom, int right) {
        set(top, left, bottom, right);
    }

    public Span set(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        return this;
    }

    public int getTop() {
        return this.top;
    }

    public int getLeft() {
        return this.left;
    }

    public int getBottom() {
        return this.bottom;
    }

    public int getRight() {
        return this.right;
    }

    /** Row count; 0 for an empty span. */
    public int getHeight() {
        return Math.max(0, this.bottom - this.top + 1);
    }

    /** Column count; 0 for an empty span. */
    public int getWidth() {
        return Math.max(0, this.right - this.left + 1);
    }

    /** The same cells as a Rect in grid units, right and bottom exclusive: 2,5..3,7 gives (5, 2, 8, 4). */
    public Rect toRect(Rect dst) {
        dst.set(this.left, this.top, this.right + 1, this.bottom + 1);
        return dst;
    }

    /** Visits every cell row by row, left to right, as Point(row, col). */
    @Override public Iterator<Point> iterator() {
        final int t = this.top, l = this.left, b = this.bottom, r = this.right;
        return new Iterator<Point>() {
            private int row = t;
            private int col = l;

            @Override public boolean hasNext() {
                return l <= r && row <= b;
            }

            @Override public Point next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                Point p = new Point(row, col);
                if (++col > r) {
                    col = l;
                    row++;
                }
                return p;
            }

            @Override public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Fills span with the cells that area covers, on a grid whose cell at origin (row, col) has
     * the rect cell; every cell is cell's size. A null origin means row 0, col 0. Bit 4 of mask
     * (the Kotlin default-argument mask) also gives origin that default; the last argument is
     * unused. Example: cell 0,0-100,50 and area 150,20-310,120 give rows 0..2, columns 1..3.
     * An empty area or cell leaves span empty.
     */
    public static Span fitRectsWithDefaults(Span span, Rect area, Rect cell, Point origin, int mask, Object unused) {
        if ((mask & 4) != 0)
            origin = null;
        int row0 = origin != null ? origin.getRow() : 0;
        int col0 = origin != null ? origin.getCol() : 0;
        int w = cell.width();
        int h = cell.height();
        if (w <= 0 || h <= 0 || area.isEmpty())
            return span.set(row0, col0, row0 - 1, col0 - 1);
        // Right and bottom are exclusive, so the last pixel inside area is used.
        return span.set(
                row0 + floorDiv(area.top - cell.top, h),
                col0 + floorDiv(area.left - cell.left, w),
                row0 + floorDiv(area.bottom - 1 - cell.top, h),
                col0 + floorDiv(area.right - 1 - cell.left, w));
    }

    // Rounds toward minus infinity, so -1 / 100 gives -1 (Math.floorDiv needs API 24).
    private static int floorDiv(int a, int b) {
        int q = a / b;
        if ((a % b != 0) && ((a < 0) != (b < 0)))
            q--;
        return q;
    }

    @Override public String toString() {
        return "[" + top + "," + left + ".." + bottom + "," + right + "]";
    }
}
