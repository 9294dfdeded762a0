/*
 * Doors of a square cell, where each door's ordinal serves as its save index and its side number.
 * Bit masks and opposites let a path cross between neighbouring squares.
 */
package com.valrino.PathPixLib.Grids

import com.valrino.PathPixLib.Door

/** The doors of a square cell (DoorCell): its four sides, itself, and no door. */
enum class RectDoorway : Door {
    doorLeft, doorUp, doorRight, doorDown, doorSelf, noDoor;

    /**
     * One bit per ordinal: doorLeft 1, doorUp 2, doorRight 4, doorDown 8, so the four sides
     * together make allMask's 15.
     */
    val mask: Int
        get() = 1 shl ordinal

    /**
     * Only the four sides count; doorSelf and noDoor, ordinals 4 and 5, are not doors.
     */
    override fun isDoor(): Boolean = ordinal < 4

    override fun getIndex(): Int = ordinal

    override fun getOpposite(): Door = when (this) {
        doorLeft -> doorRight
        doorRight -> doorLeft
        doorUp -> doorDown
        doorDown -> doorUp
        else -> this
    }

    override fun getSide(): Int = ordinal

    override fun getOffset(): Int = 0

    companion object {
        private val sides = arrayOf(doorLeft, doorUp, doorRight, doorDown)

        fun all(): Array<RectDoorway> = sides

        fun allMask(): Int = 15

        /**
         * Any index outside 0..5, such as a bad stored value, gives noDoor.
         */
        fun byIndex(index: Int): RectDoorway = if (index in 0..5) values()[index] else noDoor
    }
}
