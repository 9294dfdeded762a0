package com.valrino.PixLib;

/** A closed float range min..max. */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class RectRange {

    private float min;
    private float max;

    public RectRange() {
    }

    /** The ends may come in either order; the smaller becomes min. */
    public void set(float a, float b) {
        this.min = Math.min(a, b);
        this.max = Math.max(a, b);
    }

    public float getMin() {
        return this.min;
    }

    public float getMax() {
        return this.max;
    }

    /** The length max - min; 0 when both ends are equal. */
    public float getSpan() {
        return this.max - this.min;
    }

    /** Both ends are included. */
    public boolean contains(float v) {
        return v >= this.min && v <= this.max;
    }

    /** Example: 5 in 1..3 gives 3, 0 gives 1, 2 stays 2. */
    public float clamp(float v) {
        if (v < this.min)
            return this.min;
        if (v > this.max)
            return this.max;
        return v;
    }

    @Override public String toString() {
        return "[" + min + ", " + max + "]";
    }
}
