/*
 * Drives the Play screen of the shipped puzzles on Robolectric with real touch events and button
 * clicks, then checks the game model, the screen mode, dialogs and the stored player record.
 * open() must run first: it builds a Play activity for one puzzle, lets the main looper settle,
 * and only then reads the shared PlayView and Grid from PuzzleActivity.companion, which every
 * other helper uses. Board input goes through touch() into board.dispatchTouchEvent, and idle()
 * advances the looper clock so zooms, blinks and win steps scheduled by the app get to run.
 * Drawing needs PLAY mode, so tests call enterPlay() before draw().
 */
package com.valrino.PathPixBubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.ColorScheme.PuzzleStatus;
import com.valrino.PathPixLib.Grid;
import com.valrino.PathPixLib.PathPixActivity;
import com.valrino.PathPixLib.PlayView;
import com.valrino.PathPixLib.PlayView.Mode;
import com.valrino.PathPixLib.PlayerStats;
import com.valrino.PathPixLib.PuzzleActivity;
import com.valrino.PathPixLib.tiles.TileViewSet;
import com.valrino.PathPixLib.tiles.TileViews;
import com.valrino.PixLib.SoundPlayer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The Play screen driven by touches on its board and by its buttons. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /** Puzzle 1 (5 x 5): its paths as blob numbers row * 5 + col. */
    private static final int[][] SOLUTION = {{1, 2, 3}, {0, 5, 10, 11, 6}, {4, 9, 8, 7, 12},
            {13, 14, 19, 24, 23, 22, 17, 18}, {15, 16, 21, 20}};

    /**
     * Kept so a test can pause, stop and destroy the activity, as leaving the screen does, or save
     * its instance state before opening the puzzle again.
     */
    private ActivityController<Play> controller;
    private Play play;
    /**
     * Both are read from PuzzleActivity.companion after each open(), so they always refer to the
     * most recently opened Play; reopening a puzzle replaces them.
     */
    private PlayView board;
    private Grid grid;

    private void open(int puzzle) {
        // setup() takes the activity through create, start and resume, and the puzzle number
        // travels as the "puzznum" extra.
        controller = Robolectric.buildActivity(Play.class, new Intent().putExtra("puzznum", puzzle)).setup();
        play = controller.get();
        // Runs whatever the activity has already posted to the main looper, so the board and grid
        // read next are in place.
        idle(0);
        board = PuzzleActivity.companion.getPlayView();
        grid = PuzzleActivity.companion.getGrid();
    }

    /**
     * Moves the main looper clock forward by ms and runs every task that falls due, the only way
     * delayed animations and win steps happen in these tests.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** One touch event at the centre of the unit square (row, col), in board coordinates. */
    private void touch(int action, int row, int col) {
        long now = SystemClock.uptimeMillis();
        // Each row or column step moves 100 units and the first cell sits at 60. For example, row
        // 1, column 2 lands at x = 260, y = 160. Down time and event time are both now, and the
        // meta state is 0.
        MotionEvent ev = MotionEvent.obtain(now, now, action, 60 + col * 100, 60 + row * 100, 0);
        board.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private void tap(int row, int col) {
        touch(MotionEvent.ACTION_DOWN, row, col);
        touch(MotionEvent.ACTION_UP, row, col);
    }

    /** Taps the board in view mode and waits for the zoom into play. */
    private void enterPlay() {
        // The press is held across a 1000 ms idle before the release, so whatever the view
        // schedules on a press runs while the finger is still down; the test then requires PLAY
        // mode.
        touch(MotionEvent.ACTION_DOWN, 2, 2);
        idle(1000);
        touch(MotionEvent.ACTION_UP, 2, 2);
        assertEquals(Mode.PLAY, board.getCurMode());
    }

    private void draw(int[] blobs) {
        // Goes down on the first blob, moves through every blob including the first, and lifts on
        // the last. For {1, 2, 3} that is down at (0, 1), moves to (0, 1), (0, 2) and (0, 3), then
        // up at (0, 3).
        touch(MotionEvent.ACTION_DOWN, blobs[0] / 5, blobs[0] % 5);
        for (int b : blobs) {
            touch(MotionEvent.ACTION_MOVE, b / 5, b % 5);
        }
        touch(MotionEvent.ACTION_UP, blobs[blobs.length - 1] / 5, blobs[blobs.length - 1] % 5);
    }

    /**
     * The division and remainder by 5 fit puzzle 1 only; the puzzle-6 test addresses cells with
     * cellAt directly.
     */
    private Cell at(int blob) {
        return grid.cellAt(blob / 5, blob % 5);
    }

    /** The board layer as the player sees it. */
    private static Bitmap boardPicture() {
        // Renders the VIEW tile layer into a bitmap of the layer's own size, so comparing two
        // pictures with sameAs tells whether the drawn board changed.
        TileViewSet layer = TileViews.companion.getTileSet(TileViews.Layer.VIEW);
        Bitmap picture = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
        layer.draw(new Canvas(picture));
        return picture;
    }

    private static AlertDialog dialog() {
        // Robolectric keeps the most recently shown dialog, and the cast requires that dialog to
        // be an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog d) {
        return String.valueOf(shadowOf(d).getTitle());
    }

    @Test
    public void pvButtonAndTapsMoveBetweenViewAndPlay() {
        open(1);
        assertEquals(Mode.VIEW, board.getCurMode());
        enterPlay();
        // After a 1000 ms idle the same button has to bring the board back to VIEW mode.
        play.findViewById(R.id.pvButton).performClick();
        idle(1000);
        assertEquals(Mode.VIEW, board.getCurMode());
    }

    @Test
    public void drawingFromANumberToItsMatchCompletesThePath() {
        open(1);
        enterPlay();
        draw(SOLUTION[0]);
        // Drawing 1 → 2 → 3 joins the two ends into one complete group and marks the middle cell
        // COMPLETE.
        assertTrue(at(1).getGroup().isComplete());
        assertSame(at(1).getGroup(), at(3).getGroup());
        assertEquals(Cell.CellState.COMPLETE, at(2).getState());
        // The sound was still loading; the pool reports the load on this thread, and it plays.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getStaticField(SoundPlayer.class, "soundPool"));
        pool.notifyResourceLoaded(R.raw.completedpath, true);
        assertTrue(pool.wasResourcePlayed(R.raw.completedpath));
    }

    @Test
    public void doubleTapAndDrawingBackwardsErase() {
        open(1);
        enterPlay();
        // Drawing 0, 5, 10 and then only 0, 5 moves back over blob 5, so the path has to shrink to
        // two cells.
        draw(new int[] {0, 5, 10});
        draw(new int[] {0, 5});
        assertEquals(2, at(0).getGroupLength());
        draw(SOLUTION[0]);
        // Blob 2 is the middle of the completed path {1, 2, 3}. The two taps are 100 ms apart;
        // afterwards blob 1 must stand alone and blob 2 must belong to no group.
        tap(0, 2);
        idle(100);
        tap(0, 2);
        assertEquals(1, at(1).getGroupLength());
        assertNull(at(2).getGroup());
    }

    @Test
    public void lastPathWinsShowsTheQuoteAndSolvesTheRecord() {
        open(1);
        enterPlay();
        for (int[] path : SOLUTION) {
            draw(path);
        }
        // The grid counts as complete as soon as the last path is drawn. The 10 s idle lets the
        // win play out to ENDWINSEQ, the solution quote and a SOLVED record.
        assertTrue(grid.isComplete());
        idle(10000);
        assertEquals(Mode.ENDWINSEQ, board.getCurMode());
        TextView quote = play.findViewById(R.id.quotetext);
        assertEquals("Every line remembers the way home.", quote.getText().toString());
        assertEquals(PuzzleStatus.SOLVED, PlayerStats.INSTANCE.getRecord(1).getStatus());
    }

    @Test
    public void restartingASolvedPuzzleShowsItNewAgainAndDrawsNewPaths() {
        open(1);
        // Taken before any move, while the board is still in view mode, as the reference picture
        // of an untouched board.
        Bitmap fresh = boardPicture();
        enterPlay();
        for (int[] path : SOLUTION) {
            draw(path);
        }
        idle(10000);
        // Tearing the activity down and opening the puzzle again shows the solved puzzle from its
        // stored state.
        controller.pause().stop().destroy();

        open(1);
        play.findViewById(R.id.restartButton).performClick();
        AlertDialog d = dialog();
        assertEquals("RESET PUZZLE", title(d));
        // Confirming the reset has to bring the record back to NEW, delete the save file and make
        // the board look exactly like the untouched picture. A new path afterwards must change
        // that picture again.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertEquals(PuzzleStatus.NEW, PlayerStats.INSTANCE.getRecord(1).getStatus());
        assertFalse(PathPixActivity.Co.saveFile(1).exists());
        assertTrue(fresh.sameAs(boardPicture()));
        enterPlay();
        draw(SOLUTION[0]);
        assertTrue(at(1).getGroup().isComplete());
        assertFalse(fresh.sameAs(boardPicture()));
    }

    @Test
    public void checkSaysPerfectOrRemovesTheWrongPaths() {
        open(1);
        enterPlay();
        draw(SOLUTION[0]);
        play.findViewById(R.id.checkButton).performClick();
        assertEquals("PERFECT!", title(dialog()));
        // Dismissed so that dialog() next returns the OOPS dialog and not this one.
        dialog().dismiss();

        // the 8 at blob 13 heads up into blob 8, which belongs to another path
        draw(new int[] {13, 8});
        play.findViewById(R.id.checkButton).performClick();
        AlertDialog d = dialog();
        assertEquals("OOPS!", title(d));
        // Confirming the OOPS dialog, followed by a 500 ms idle, must cut the wrong path back to
        // its single number while the correct path 1–3 stays complete.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals(1, at(13).getGroupLength());
        assertTrue(at(1).getGroup().isComplete());
    }

    @Test
    public void leavingAHalfDrawnPuzzleSavesItAndReopeningRestoresIt() {
        open(1);
        enterPlay();
        draw(SOLUTION[0]);
        // Leaves the second path half drawn: 0, 5, 10 out of its full 0, 5, 10, 11, 6.
        draw(new int[] {0, 5, 10});
        play.findViewById(R.id.backButton).performClick();
        // The back button followed by teardown must leave a SAVED record with both a save file and
        // a thumbnail.
        controller.pause().stop().destroy();
        assertEquals(PuzzleStatus.SAVED, PlayerStats.INSTANCE.getRecord(1).getStatus());
        assertTrue(PathPixActivity.Co.saveFile(1).exists());
        assertTrue(PathPixActivity.Co.thumbFile(1).exists());

        open(1);
        // The reopened puzzle must bring back the complete path, the three-cell partial path from
        // 0 to 10, and blob 6, that path's other end, still alone.
        assertTrue(at(1).getGroup().isComplete());
        assertEquals(3, at(0).getGroupLength());
        assertSame(at(0).getGroup(), at(10).getGroup());
        assertEquals(1, at(6).getGroupLength());
    }

    @Test
    public void aSavedPuzzleRecreatedDuringItsWinComesBackToTheQuote() {
        open(1);
        enterPlay();
        draw(SOLUTION[0]);
        play.findViewById(R.id.backButton).performClick();
        controller.pause().stop().destroy();

        open(1);
        enterPlay();
        // Starts at 1 because the first path came back with the saved puzzle.
        for (int i = 1; i < SOLUTION.length; i++) {
            draw(SOLUTION[i]);
        }
        // Right after the last path, before any idle, the record still reads SAVED; the win has
        // not been stored yet.
        assertEquals(PuzzleStatus.SAVED, PlayerStats.INSTANCE.getRecord(1).getStatus());
        Bundle state = new Bundle();
        // The saved state goes into a fresh Play, as when the system recreates the screen in the
        // middle of the win. The check after the idle reads the PlayView of that new activity from
        // the companion.
        controller.saveInstanceState(state);
        Robolectric.buildActivity(Play.class, new Intent().putExtra("puzznum", 1)).setup(state);
        idle(10000);
        assertEquals(Mode.ENDWINSEQ, PuzzleActivity.companion.getPlayView().getCurMode());
    }

    @Test
    public void flashlightAppearsNearTheEndBlinksEmptyCellsAndJumpsIntoPlay() {
        open(6);
        enterPlay();
        // 473 paths give the flashlight a threshold of 2: it appears with one open two-blob path
        // left, (1, 27)-(1, 28), and not with two, when (0, 43)-(0, 44) is open too
        View flashlight = play.findViewById(R.id.flashlightButton);
        // (1, 27) is one end of the two-blob path that the steps below leave open.
        Cell open = grid.cellAt(1, 27);
        grid.solve();
        open.getGroup().shrink(grid);
        grid.cellAt(0, 43).getGroup().shrink(grid);
        // The flashlight's visibility is checked only after switching to view mode and idling,
        // with two paths open.
        play.findViewById(R.id.pvButton).performClick();
        idle(1000);
        assertNotEquals(View.VISIBLE, flashlight.getVisibility());

        // Back in play, the board is solved again and only the (1, 27) path is reopened, leaving
        // one open path, so the next switch to view mode must show the flashlight.
        play.findViewById(R.id.pvButton).performClick();
        idle(1000);
        grid.solve();
        open.getGroup().shrink(grid);
        play.findViewById(R.id.pvButton).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, flashlight.getVisibility());

        flashlight.performClick();
        assertEquals(Mode.FLASH, board.getCurMode());
        // In FLASH mode the open cell's palette index must be non-zero and change within 600 ms,
        // which is the blink. Cell index 0 must stay at 0.
        int first = open.getPaletteIndex();
        idle(600);
        assertTrue(first > 0 && open.getPaletteIndex() > 0 && open.getPaletteIndex() != first);
        assertEquals(0, grid.cellByIndex(0).getPaletteIndex());

        // Pressing the open cell during the blink must return to PLAY within a second and leave
        // that cell at palette index 0.
        touch(MotionEvent.ACTION_DOWN, 1, 27);
        idle(1000);
        assertEquals(Mode.PLAY, board.getCurMode());
        assertEquals(0, open.getPaletteIndex());
    }
}
