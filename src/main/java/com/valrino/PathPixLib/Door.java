package com.valrino.PathPixLib;

/**
 * A way out of a cell toward a neighbour. Each geometry has its own doors and one no-door value
 * (BoardType's noDoor), for which isDoor is false.
 */
public interface Door {
    boolean isDoor();

    /** The door's number within its cell; this is what save files store. */
    int getIndex();

    /** The neighbour's door that leads back. */
    Door getOpposite();

    int getSide();

    int getOffset();
}
