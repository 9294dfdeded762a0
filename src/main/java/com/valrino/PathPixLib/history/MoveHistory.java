/*
 * Holds the grid the moves belong to, the move limit and the count so far. attach starts a fresh
 * history, clear empties it but keeps the grid and limit, and reset drops everything.
 */
package com.valrino.PathPixLib.history;

import com.valrino.PathPixLib.Grid;

/** The moves made on the current grid; cleared whenever the paths are rebuilt. */
public final class MoveHistory {
    public static final Companion companion = new Companion();

    public static final class Companion {
        private Grid grid;
        private int capacity;
        private int count;

        private Companion() {
        }

        public void reset() {
            grid = null;
            capacity = 0;
            count = 0;
        }

        public void attach(Grid g, int maxMoves) {
            grid = g;
            capacity = maxMoves;
            count = 0;
        }

        public void clear() {
            count = 0;
        }
    }
}
