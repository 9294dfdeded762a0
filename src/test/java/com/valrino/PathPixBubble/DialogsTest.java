/*
 * Drives the play and selection screens in Robolectric with simulated touches and checks which
 * dialog title the game shows last. Each test opens a puzzle through Play, or Select for the last
 * one, then acts on the board or list. Touches go straight to the PlayView. Results are read from
 * ShadowDialog's latest dialog, so each assertion depends on which dialog appeared most recently.
 */
package com.valrino.PathPixBubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valrino.PathPixLib.ColorScheme.PuzzleStatus;
import com.valrino.PathPixLib.PlayView;
import com.valrino.PathPixLib.PlayerStats;
import com.valrino.PathPixLib.PuzzleActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The tips and the congratulations the game shows by itself. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private static void touch(PlayView board, int action, int row, int col) {
        long now = SystemClock.uptimeMillis();
        // Cells become screen points 100 pixels apart from a 60 pixel offset: row 2, col 1 gives x
        // 160, y 260.
        MotionEvent ev = MotionEvent.obtain(now, now, action, 60 + col * 100, 60 + row * 100, 0);
        board.dispatchTouchEvent(ev);
        // The event came from the MotionEvent pool, so it is recycled once the board has handled
        // it.
        ev.recycle();
    }

    /** Opens a puzzle and taps its board to zoom into play. */
    private static PlayView playPuzzle(int puzzle) {
        // setup runs the activity through create, start and resume, and idling the looper then
        // runs the work those steps posted.
        Robolectric.buildActivity(Play.class, new Intent().putExtra("puzznum", puzzle)).setup();
        ShadowLooper.idleMainLooper();
        // The board comes from the companion's static field, not from the activity, so it is the
        // play view the puzzle activity last set there.
        PlayView board = PuzzleActivity.companion.getPlayView();
        touch(board, MotionEvent.ACTION_DOWN, 0, 0);
        // The main looper advances one second between press and release, so delayed work posted by
        // the press runs before the tap ends.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(board, MotionEvent.ACTION_UP, 0, 0);
        return board;
    }

    private static String latestTitle() {
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void howToPlayShowsOnlyOnce() {
        playPuzzle(1);
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Draw paths connecting pairs of matching colored numbers.", latestTitle());
        tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Clearing the shadow's record means the null check below sees only dialogs opened while
        // playing puzzle 2.
        ShadowDialog.reset();
        playPuzzle(2);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aColourMismatchBetweenLookAlikeColoursSuggestsBrightRings() {
        PlayView board = playPuzzle(2);
        // puzzle 2: the 4 at (3, 2) reaches (2, 1), next to the look-alike 4 at (3, 1)
        touch(board, MotionEvent.ACTION_DOWN, 3, 2);
        touch(board, MotionEvent.ACTION_MOVE, 2, 2);
        touch(board, MotionEvent.ACTION_MOVE, 2, 1);
        touch(board, MotionEvent.ACTION_UP, 2, 1);
        // This only rules out the mismatch title; whichever dialog was latest before the first
        // path may still be the one shown.
        assertNotEquals("Those colors don't match.", latestTitle());
        touch(board, MotionEvent.ACTION_DOWN, 3, 1);
        touch(board, MotionEvent.ACTION_MOVE, 2, 1);
        assertEquals("Those colors don't match.", latestTitle());
    }

    @Test
    public void aLookAlikeColourAtTheGrowingEndOfALongerPathSuggestsBrightRings() {
        PlayView board = playPuzzle(2);
        // the 4 at (5, 3) grows two cells into the bubble (4, 1)-(5, 2), next to the look-alike 4
        // at (5, 0), which its number cell does not touch
        touch(board, MotionEvent.ACTION_DOWN, 5, 3);
        touch(board, MotionEvent.ACTION_MOVE, 4, 3);
        touch(board, MotionEvent.ACTION_MOVE, 4, 2);
        touch(board, MotionEvent.ACTION_MOVE, 5, 1);
        touch(board, MotionEvent.ACTION_MOVE, 5, 0);
        assertEquals("Those colors don't match.", latestTitle());
    }

    @Test
    public void winningTheLastUnsolvedPuzzleSaysWow() {
        for (int n = 1; n <= 6; n++) {
            PlayerStats.Record record = PlayerStats.INSTANCE.getRecord(n);
            record.setStatus(PuzzleStatus.SOLVED);
            record.persist();
        }
        ActivityController<Select> controller =
                Robolectric.buildActivity(Select.class, new Intent().putExtra("puzznum", 5)).setup();
        Select select = controller.get();
        ListView list = (ListView) ((ViewGroup) select.findViewById(R.id.selLayout)).getChildAt(0);
        // getView builds the row for position 5 so the click has a view to pass; the row id is 0.
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 0);
        Intent started = shadowOf(select).getNextStartedActivity();
        // Returning RESULT_OK with didWin true acts as the play screen reporting a win for that
        // puzzle.
        shadowOf(select).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("didWin", true));
        // The title is checked only after a pause and resume cycle, the point where the handled
        // result is expected to produce its dialog.
        controller.pause().resume();
        assertEquals("WOW!!!!!!", latestTitle());
    }
}
