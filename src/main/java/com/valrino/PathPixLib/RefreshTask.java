/*
 * Runnable singleton that starts the current grid's refresh task, and does nothing when no grid is
 * available.
 */
package com.valrino.PathPixLib;

final class RefreshTask implements Runnable {
    public static final RefreshTask INSTANCE = new RefreshTask();

    RefreshTask() {
    }

    @Override
    public final void run() {
        Grid grid = PuzzleActivity.companion.getGrid();
        if (null != grid) {
            grid.startRefreshTask();
        }

    }
}
