package com.valrino.PathPixLib.geometry;

/** Board of square cells that scrolls to keep the board in view (CellScrollView). */
public final class CookieGrid extends RectGrid {
}
