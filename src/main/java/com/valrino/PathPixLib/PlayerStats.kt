package com.valrino.PathPixLib

import android.content.Context
import android.content.SharedPreferences
import com.valrino.PathPixLib.ColorScheme.ColorTone
import com.valrino.PathPixLib.ColorScheme.PuzzleStatus

/**
 * The player's records, kept in the app's preferences: each puzzle's status, the last puzzle seen,
 * the volume, the ring tone, how often each alert was shown and the version of this data.
 */
object PlayerStats {
    private const val PREFS = "PlayerStats"
    private var prefs: SharedPreferences? = null

    /** One puzzle's record; persist writes its status. */
    class Record(val number: Int, var status: PuzzleStatus) {
        fun persist() {
            store().edit().putInt("status$number", status.ordinal).apply()
        }

        /** Back to NEW, as after a restart or a lost save file. */
        fun discard() {
            status = PuzzleStatus.NEW
            persist()
        }
    }

    private fun store(): SharedPreferences = prefs ?: load()

    /** Opens the application's records; run when the application starts. */
    fun load(): SharedPreferences {
        return PPApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { prefs = it }
    }

    fun release() {
        prefs = null
    }

    fun getRecord(number: Int): Record {
        val ordinal = store().getInt("status$number", PuzzleStatus.NEW.ordinal)
        return Record(number, PuzzleStatus.values()[ordinal])
    }

    fun getNumPlayerStats(): Int = store().getInt("count", 0)

    /** Makes one record per catalog puzzle; records that already exist keep their status. */
    fun upgrade(oldVersion: Int, legacyVersion: Int) {
        store().edit().putInt("count", PuzzleCatalog.getNumPuzzles()).apply()
    }

    /** Carries each puzzle's status over from the legacy "PPPrefs" preferences, where present. */
    fun upgradeLegacyStats() {
        val legacy = PPApplication.getInstance().getSharedPreferences("PPPrefs", Context.MODE_PRIVATE)
        val edit = store().edit()
        for (n in 1..getNumPlayerStats()) {
            val ordinal = legacy.getInt("status$n", -1)
            if (ordinal in PuzzleStatus.values().indices) edit.putInt("status$n", ordinal)
        }
        edit.apply()
    }

    fun getDbVersion(): Int = store().getInt("dbVersion", 0)

    fun setDbVersion(version: Int) {
        store().edit().putInt("dbVersion", version).apply()
    }

    fun getLastSeen(): Int = store().getInt("lastSeen", 1)

    fun setLastSeen(number: Int) {
        store().edit().putInt("lastSeen", number).apply()
    }

    /** The sound volume, 0 to 10. */
    fun getVolFactor(): Int = store().getInt("volFactor", 5)

    fun setVolFactor(volume: Int) {
        store().edit().putInt("volFactor", volume).apply()
    }

    fun getTone(): ColorTone = ColorTone.values()[store().getInt("tone", ColorTone.FADED.ordinal)]

    fun setTone(tone: ColorTone) {
        store().edit().putInt("tone", tone.ordinal).apply()
    }

    fun save() {
        store().edit().commit()
    }

    fun recordAlert(type: PuzzleDialog.AlertType) {
        store().edit().putInt("alert" + type.name, alertCount(type) + 1).apply()
    }

    fun alertCount(type: PuzzleDialog.AlertType): Int = store().getInt("alert" + type.name, 0)

    /** True once every puzzle is solved. */
    fun shouldShowWow(): Boolean {
        return (1..PuzzleCatalog.getNumPuzzles()).all { getRecord(it).status == PuzzleStatus.SOLVED }
    }
}
