package com.valrino.PathPixLib;

import android.graphics.Color;

/** Display values shared by every board: the colour drawn between neighbouring cells. */
public final class DisplayProperties {
    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public int getCellSeparatorColor() {
            return Color.BLACK;
        }
    }
}
