/*
 * Drives the path model of puzzle 1 directly through Grid.tryMove, with no touches. Each test
 * opens a real Play activity first, because the grid is only reachable through
 * PuzzleActivity.companion after that. move() always grows or shrinks the group that currently
 * holds the start blob, and draw() uses it to lay down a whole path from its first blob.
 */
package com.valrino.PathPixLib;

import static com.valrino.PathPixLib.Grid.MoveResult.COLORMISMATCH;
import static com.valrino.PathPixLib.Grid.MoveResult.DIDGROW;
import static com.valrino.PathPixLib.Grid.MoveResult.DIDSHRINK;
import static com.valrino.PathPixLib.Grid.MoveResult.LENGTHMISMATCH;
import static com.valrino.PathPixLib.Grid.MoveResult.PATHTOOLONG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valrino.PathPixBubble.Play;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Paths on shipped puzzle 1 (5 x 5 blobs), moved the way PlayView moves them. */
@RunWith(RobolectricTestRunner.class)
public class BoardModelTest {
    /** Puzzle 1's solution, as blob numbers row * 5 + col. */
    static final int[][] SOLUTION = {{1, 2, 3}, {0, 5, 10, 11, 6}, {4, 9, 8, 7, 12},
            {13, 14, 19, 24, 23, 22, 17, 18}, {15, 16, 21, 20}};

    private Grid grid;

    @Before
    public void openPuzzle() {
        // The activity is only built so that the companion holds the grid of puzzle 1.
        Robolectric.buildActivity(Play.class, new Intent().putExtra("puzznum", 1)).setup();
        grid = PuzzleActivity.companion.getGrid();
    }

    private Cell at(int blob) {
        return grid.cellAt(blob / 5, blob % 5);
    }

    private Grid.MoveResult move(int from, int to) {
        // The group is looked up from the start cell on every call, so after a path grows, moving
        // from its first blob extends that same path.
        return grid.tryMove(at(from).getGroup(), at(to));
    }

    private void draw(int[] path) {
        for (int k = 1; k < path.length; k++) {
            // Every step starts from path[0]. For {1, 2, 3} this moves 1 → 2 and then 1 → 3.
            move(path[0], path[k]);
        }
    }

    @Test
    public void pathGrowsShrinksAndJoinsItsOtherEnd() {
        assertEquals(DIDGROW, move(1, 2));
        // Moving back onto the start blob undoes the growth, leaving a path of length 1.
        assertEquals(DIDSHRINK, move(1, 1));
        assertEquals(1, at(1).getGroupLength());
        move(1, 2);
        // the last slot of a 3 is kept for the other 3
        assertEquals(PATHTOOLONG, move(1, 7));
        assertEquals(DIDGROW, move(1, 3));
        assertTrue(at(1).getGroup().isComplete());
        assertSame(at(1).getGroup(), at(3).getGroup());
    }

    @Test
    public void joinsNeedTheSameLengthAndColour() {
        // a 3 next to a 5
        assertEquals(LENGTHMISMATCH, move(1, 6));
        // the other colour's 5 at blob 12 reaches blob 5, next to this colour's 5 at blob 6
        draw(new int[] {12, 11, 10, 5});
        assertEquals(COLORMISMATCH, move(6, 5));
    }

    @Test
    public void puzzleCompletesOnlyWhenEveryChainIsDrawn() {
        // All paths except the last must leave the grid incomplete. The final path has to complete
        // it and also link every path.
        for (int i = 0; i < SOLUTION.length - 1; i++) {
            draw(SOLUTION[i]);
        }
        assertFalse(grid.isComplete());
        draw(SOLUTION[SOLUTION.length - 1]);
        assertTrue(grid.isComplete());
        assertTrue(grid.allPathsLinked());
    }
}
