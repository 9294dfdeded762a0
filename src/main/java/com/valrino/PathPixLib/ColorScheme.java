package com.valrino.PathPixLib;

/**
 * The ring tone the player picks in Options, and the state of a puzzle in the player's records.
 */
public final class ColorScheme {
    public enum ColorTone {
        MUTED, BRIGHT, FADED
    }

    /** States only move up: NEW, SAVED, SOLVED; a restart sets NEW again. */
    public enum PuzzleStatus {
        NEW, SAVED, SOLVED
    }

    private ColorScheme() {
    }
}
