/*
 * Fixed directions that implement the Door interface: six sides plus doorSelf and noDoor. Index,
 * side code and bit all come from position, and flip pairs each side with the one facing it and
 * serves as the opposite. The companion maps numbers back to constants through a shared array kept
 * in declaration order.
 */
package com.valrino.PathPixLib.Grids;

import com.valrino.PathPixLib.Door;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public enum DoorDirection implements Door {
    doorLU,
    doorU,
    doorRU,
    doorRD,
    doorD,
    doorLD,
    doorSelf,
    noDoor;

    public static final Companion companion = new Companion(null);
    private static final DoorDirection[] allValues;
    private static final DoorDirection[] sideValues;
    private static final int count;
    private final int index;
    private final int code;
    private int value;
    private final int bit;

    @Override
    public boolean isDoor() {
        // Only the six constants in sideValues count as doors; doorSelf and noDoor do not.
        return ArraysKt.contains(DoorDirection.companion.getSides(), this);
    }

    @Override
    public int getIndex() {
        return this.index;
    }

    @Override
    public Door getOpposite() {
        return flip();
    }

    @Override
    public int getSide() {
        return this.code;
    }

    @Override
    public int getOffset() {
        return this.value;
    }

    public DoorDirection flip() {
        // Up and down swap, as do left-up with right-down and left-down with right-up; doorSelf
        // and noDoor map to themselves.
        switch (this) {
            case doorU:
                return doorD;
            case doorD:
                return doorU;
            case doorLU:
                return doorRD;
            case doorLD:
                return doorRU;
            case doorRU:
                return doorLD;
            case doorRD:
                return doorLU;
            default:
                return this;
        }
    }

    public final int getBit() {
        return this.bit;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private final DoorDirection[] getAllValues() {
            return DoorDirection.getAll();
        }

        public final DoorDirection fromIndex (int index) {
            // Out-of-range indices fall back to noDoor, so fromIndex(-1) and fromIndex(8) both
            // give noDoor.
            return 0 <= index && this.getCount() > index ? this.getAllValues()[index] : noDoor;
        }

        public final DoorDirection[] getSides () {
            return DoorDirection.getSides();
        }

        public final int getCount () {
            return DoorDirection.getCount();
        }

        public static final DoorDirection[] allOf(Companion owner) {
            return owner.getAllValues();
        }
    }

    public static final DoorDirection[] getAll () {
        return allValues;
    }

    public static final DoorDirection[] getSides () {
        return sideValues;
    }

    public static final int getCount () {
        return count;
    }

    static {
        // Listed in declaration order so allValues[i] is the constant with ordinal i, which
        // fromIndex relies on.
        allValues = new DoorDirection[] { doorLU, doorU, doorRU, doorRD, doorD, doorLD, doorSelf, noDoor };
        sideValues = new DoorDirection[] { doorLU, doorU, doorRU, doorRD, doorD, doorLD };
        // Counts all eight constants, doorSelf and noDoor included.
        count = Companion.allOf(companion).length;
    }

    /**
     * Index, side code and bit all follow ordinal, so reordering the constants changes them;
     * doorRD's bit is 1 << 3 = 8.
     */
    DoorDirection () {
        this.index = this.ordinal();
        this.code = this.ordinal();
        this.bit = 1 << this.ordinal();
    }
}
