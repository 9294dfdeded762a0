package com.valrino.PathPixLib

import java.io.InputStreamReader

/**
 * The shipped puzzles, numbered from 1: each one's rows, columns and title (the quote shown once
 * it is solved), read from assets/puzzles/catalog.txt, one tab-separated line per puzzle.
 */
object PuzzleCatalog {
    class Entry(val rows: Int, val cols: Int, val title: String)

    private var entries: List<Entry>? = null

    fun load() {
        if (entries != null) return
        val assets = PPApplication.getInstance().assets
        entries = InputStreamReader(assets.open("puzzles/catalog.txt"), Charsets.UTF_8).useLines { lines ->
            lines.filter { it.isNotBlank() }.map {
                val f = it.split('\t', limit = 3)
                Entry(f[0].trim().toInt(), f[1].trim().toInt(), f[2].trim())
            }.toList()
        }
    }

    fun release() {
        entries = null
    }

    fun getNumPuzzles(): Int {
        load()
        return entries!!.size
    }

    fun forPuzzle(number: Int): Entry {
        load()
        return entries!![number - 1]
    }
}
