package com.valrino.PathPixLib

import com.valrino.PathPixLib.Grids.DoorDirection
import com.valrino.PathPixLib.Grids.RectDoorway

/**
 * The board geometries. The current one is set by PathPixActivity.onCreate from the game's
 * configuration; noDoor is the current geometry's no-door value.
 */
enum class BoardType {
    NONE, RECT, BLOB, HEX, COOKIE;

    companion object companion {
        var current: BoardType = NONE
            private set

        fun setup(type: BoardType) {
            current = type
        }

        val noDoor: Door
            get() = when (current) {
                BLOB -> com.valrino.PathPixLib.Grids.Door.getNone()
                HEX -> DoorDirection.noDoor
                else -> RectDoorway.noDoor
            }
    }
}
