package com.valrino.PixLib;

import android.graphics.Color;

/** Colour helpers: colours from float channels, alpha changes and colour distance. */
public final class Colors {
    private Colors() {
    }

    /** The colour puzzle files use for "no colour". */
    public static int defaultColor() {
        return Color.GREEN;
    }

    /** A colour from red, green, blue and alpha channels, each 0 to 1. */
    public static int argb(float r, float g, float b, float a) {
        return Color.argb(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }

    /** The colour with its alpha replaced, alpha 0 to 1. */
    public static int argb(int color, float a) {
        return (color & 0x00FFFFFF) | (Math.round(a * 255) << 24);
    }

    /** Euclidean distance of two colours in RGB space, 0 to about 441. */
    public static double distance(int c1, int c2) {
        int dr = Color.red(c1) - Color.red(c2);
        int dg = Color.green(c1) - Color.green(c2);
        int db = Color.blue(c1) - Color.blue(c2);
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }
}
