/*
 * Checks how PlayerStats stores puzzle status, save files and settings, and how it takes over
 * older preferences the first time the app starts. Each test runs newProcess() first: it sets
 * PathPixActivity's private instanceCount by reflection and releases both PlayerStats and
 * FileStore, so the next activity built behaves as in a new process. Statuses are changed through
 * Play.setPuzzleState and read back through getRecord. Calling release() in between proves the
 * values were stored and not just held in memory.
 */
package com.valrino.PathPixLib;

import static com.valrino.PathPixLib.ColorScheme.PuzzleStatus.NEW;
import static com.valrino.PathPixLib.ColorScheme.PuzzleStatus.SAVED;
import static com.valrino.PathPixLib.ColorScheme.PuzzleStatus.SOLVED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import com.valrino.PathPixBubble.Play;
import com.valrino.PathPixBubble.R;
import com.valrino.PathPixBubble.TOC;
import com.valrino.PathPixLib.ColorScheme.PuzzleStatus;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PlayerStatsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final PlayerStats stats = PlayerStats.INSTANCE;

    /**
     * Robolectric keeps the app's statics between tests in one JVM, so each test starts from what
     * a new process has: no activity created yet (the next one runs the migration) and no open
     * store or folders.
     */
    @Before
    public void newProcess() throws Exception {
        // Reflection is needed because the count is a private static; setting it to 1 is the state
        // this test treats as a fresh process.
        Field count = PathPixActivity.class.getDeclaredField("instanceCount");
        count.setAccessible(true);
        count.setInt(null, 1);
        PlayerStats.INSTANCE.release();
        FileStore.INSTANCE.release();
    }

    private PuzzleStatus status(int puzzle) {
        return stats.getRecord(puzzle).getStatus();
    }

    @Test
    public void statusOnlyClimbsUntilDiscardedAndOutlivesTheStore() {
        Intent intent = new Intent(app, Play.class).putExtra("puzznum", 2);
        Play play = Robolectric.buildActivity(Play.class, intent).setup().get();
        assertEquals(NEW, status(2));

        // Moving up from NEW to SAVED returns true and creates a save file. Moving on to SOLVED
        // returns true and deletes it.
        assertTrue(play.setPuzzleState(SAVED, false));
        assertEquals(SAVED, status(2));
        assertTrue(PathPixActivity.Co.saveFile(2).exists());

        assertTrue(play.setPuzzleState(SOLVED, false));
        assertEquals(SOLVED, status(2));
        assertFalse("a solved puzzle keeps no save file", PathPixActivity.Co.saveFile(2).exists());
        // Once the puzzle is SOLVED, both SAVED and SOLVED again return false and leave the status
        // unchanged.
        assertFalse(play.setPuzzleState(SAVED, false));
        assertFalse(play.setPuzzleState(SOLVED, false));

        // After the store is released, puzzle 2 still reads SOLVED and an untouched puzzle reads
        // NEW, so both come from the stored records.
        stats.release();
        assertEquals(SOLVED, status(2));
        assertEquals(NEW, status(1));

        // Going back to NEW is accepted from SOLVED and also outlives a release.
        assertTrue(play.setPuzzleState(NEW, false));
        stats.release();
        assertEquals(NEW, status(2));
    }

    @Test
    public void firstStartCarriesLegacySettingsOverOnlyOnce() throws Exception {
        SharedPreferences legacy = app.getSharedPreferences("PPPrefs", 0);
        // The "version" key marks these preferences as coming from an older install; lastseen,
        // volfactor and status4 are the values the first start should carry over.
        legacy.edit().putInt("version", 3).putInt("lastseen", 3).putInt("volfactor", 8)
                .putInt("status4", SOLVED.ordinal()).commit();

        TOC toc = Robolectric.buildActivity(TOC.class).setup().get();
        assertEquals("Last puzzle seen: #3",
                ((Button) toc.findViewById(R.id.lastseenButton)).getText().toString());
        assertEquals(8, stats.getVolFactor());
        assertEquals(SOLVED, status(4));
        // Afterwards the store's version equals the app's version code, which is what stops a
        // second carry-over.
        assertEquals(Integer.parseInt(app.getString(R.string.app_versionCode)), stats.getDbVersion());

        // The legacy values change and the test acts as a new process, yet last seen and volume
        // must keep the values taken the first time.
        legacy.edit().putInt("lastseen", 4).putInt("volfactor", 2).commit();
        newProcess();
        Robolectric.buildActivity(TOC.class).setup();
        assertEquals(3, stats.getLastSeen());
        assertEquals(8, stats.getVolFactor());
    }

    @Test
    public void freshInstallStoresVersionButTakesNoLegacySettings() {
        // Without a "version" key the preferences count as a fresh install, so lastseen 3 is
        // ignored, last seen stays 1, and the version is still stored.
        app.getSharedPreferences("PPPrefs", 0).edit().putInt("lastseen", 3).commit();

        Robolectric.buildActivity(TOC.class).setup();
        assertEquals(1, stats.getLastSeen());
        assertEquals(Integer.parseInt(app.getString(R.string.app_versionCode)), stats.getDbVersion());
    }
}
