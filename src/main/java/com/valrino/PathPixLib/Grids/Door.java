/*
 * Models one door of a blob grid as an index, a side and an offset along that side, plus two
 * values worked out from the grid. link stores as opposite the first door of the cell found for
 * this door that faces back from the opposite side and leads to the same blob. update sets
 * wallOffset from the next-indexed door or from the side's length. The shared none instance stands
 * for no door and is the default opposite.
 */
package com.valrino.PathPixLib.Grids;

import com.valrino.PathPixLib.Cell;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Door implements com.valrino.PathPixLib.Door {
    public static final Companion companion = new Companion(null);
    private final int level;
    private final int side;
    private final int offset;
    /**
     * Distance from this door's offset to the next door on the same side, or to the end of that
     * side; 0 until update sets it.
     */
    private int wallOffset;
    private com.valrino.PathPixLib.Door opposite;
    private final int mask;
    /**
     * Built while companion exists but none is still null, so none.opposite ends up null. Its mask is
     * 1 << -1, which is Integer.MIN_VALUE.
     */
    private static final Door none;

    @Override
    public boolean isDoor() {
        // Compares identity with the shared none, so a separately built Door(-1, -1, -1) still
        // counts as a door even though it equals none.
        return this != companion.getInstance();
    }

    @Override
    public int getIndex() {
        return this.level;
    }

    @Override
    public com.valrino.PathPixLib.Door getOpposite() {
        return this.opposite;
    }

    private void setOpposite (com.valrino.PathPixLib.Door opposite) {
        this.opposite = opposite;
    }

    @Override
    public int getSide() {
        return this.side;
    }

    @Override
    public int getOffset() {
        return this.offset;
    }

    public int getWallOffset() {
        return this.wallOffset;
    }

    private void setWallOffset (int wallOffset) {
        this.wallOffset = wallOffset;
    }

    public final int getMask() {
        return this.mask;
    }

    /**
     * Uses the same fields as equals. wallOffset and opposite are left out so updating them never
     * changes the hash.
     */
    @Override
    public int hashCode() {
        int result = this.getIndex();
        result = result * 31 + this.getSide();
        result = result * 31 + this.getOffset();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Door) {
                Door it = (Door)other;
                if (this.getIndex() == it.getIndex()) {
                    if (this.getSide() == it.getSide()) {
                        if (this.getOffset() == it.getOffset()) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public String toString() {
        // areEqual goes through equals, so any door whose index, side and offset are all -1 prints
        // as noDoor; that branch never reads none's null opposite.
        return Intrinsics.areEqual(this, companion.getInstance()) ? "noDoor:" + this.getIndex() + ":(d:" + this.getSide() + ",o:" + this.getOffset() + ')' : "door:" + this.getIndex() + ":(d:" + this.getSide() + ",o:" + this.getOffset() + ",w:" + this.getWallOffset() + ",od:" + this.getOpposite().getIndex() + ')';
    }

    /**
     * Takes the first of the cell's getKind() doors that lies on the opposite side and for which
     * cell.findCell returns this same blob. If none qualifies, opposite falls back to none.
     */
    public final void link (BlobGrid blob) {
        Intrinsics.checkNotNullParameter(blob, "blob");
        Cell cell = blob.findCell(this);
        int oppositeSide = BlobGrid.Companion.oppositeSide(this.getSide());

        if (cell != null) {
            int count = cell.getKind();
            int i = 0;
            while (i < count) {
                // opposite is overwritten with each candidate, so on the early return it already
                // holds the match.
                setOpposite (cell.getDoor(i));
                if (getOpposite().getSide() == oppositeSide) {
                    if (cell.findCell(getOpposite()) == blob) {
                        return;
                    }
                }
                ++i;
            }
        }

        setOpposite(companion.getInstance());
    }

    public final void update (BlobGrid blob) {
        Intrinsics.checkNotNullParameter(blob, "blob");
        // A positive wallOffset means the work is done; a result of 0 leaves it to be computed
        // again on the next call.
        if (getWallOffset() > 0) {
            return;
        }

        // The door with the next index decides: if it is on the same side, the wall runs up to it,
        // so offsets 2 and 6 give 4.
        com.valrino.PathPixLib.Door od = blob.getDoor(this.getIndex() + 1);
        if (od.getSide() == this.getSide()) {
            this.setWallOffset(od.getOffset() - getOffset());
            return;
        }

        int v;

        // Otherwise the wall runs to the end of the side: sides 0 and 2 measure against height, 1
        // and 3 against width, so offset 3 on side 1 of a width-10 blob gives 7; any other side
        // gives 0.
        switch (this.getSide()) {
            case 0:
            case 2:
                v = blob.getHeight() - this.getOffset();
                break;
            case 1:
            case 3:
                v = blob.getWidth() - this.getOffset();
                break;
            default:
                v = 0;
                break;
        }

        this.setWallOffset(v);
    }

    public Door(int level, int side, int offset) {
        this.level = level;
        this.side = side;
        this.offset = offset;
        // Starts unlinked; link replaces this with a real match.
        this.opposite = companion.getInstance();
        // One bit per index, so index 3 gives 8; Java shifts use only the low five bits, so index
        // 33 also gives 2.
        this.mask = 1 << this.getIndex();
    }

    static {
        none = new Door(-1, -1, -1);
    }

    public static final Door getNone() {
        return none;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Door getInstance() {
            return Door.getNone();
        }
    }
}
