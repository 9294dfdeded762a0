/*
 * Runnable singleton that, when run, marks the current puzzle activity's puzzle as solved, and
 * does nothing if no activity exists.
 */
package com.valrino.PathPixLib;

final class MarkSolvedTask implements Runnable {
    public static final MarkSolvedTask INSTANCE = new MarkSolvedTask();

    MarkSolvedTask() {
    }

    @Override
    public final void run() {
        PuzzleActivity sp = PuzzleActivity.companion.getActivity();
        if (null != sp) {
            sp.setPuzzleState(ColorScheme.PuzzleStatus.SOLVED, false);
        }
    }
}
