/*
 * Opens the TOC, Select, Help and Options screens on Robolectric, clicks their buttons and list
 * rows, and checks both the texts shown and the activities they start. Started screens are never
 * launched for real: clickAndGetStarted() takes the next started intent from the activity's
 * shadow, and the test then builds that screen itself from the intent. PlayerStats.INSTANCE is the
 * single shared store behind all screens. solve() writes records into it before a screen is built,
 * and the tests read it back after clicks; freshStore() releases it before each test.
 */
package com.valrino.PathPixBubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrino.PathPixLib.ColorScheme.ColorTone;
import com.valrino.PathPixLib.ColorScheme.PuzzleStatus;
import com.valrino.PathPixLib.PlayerStats;
import com.valrino.PathPixLib.SelectRow;
import com.valrino.PixLib.SoundPlayer;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The same object the app's screens read and write, so values set here appear on the screens
     * built afterwards.
     */
    private final PlayerStats stats = PlayerStats.INSTANCE;

    /** PlayerStats keeps its store in a static; drop the one a previous test's app left there. */
    @Before
    public void freshStore() {
        stats.release();
    }

    /**
     * Clicks the button, takes the next intent started from that activity and requires it to
     * target the expected class. The intent is returned so its extras can be checked or used to
     * build the next screen. If nothing was started, the intent is null and the assertion line
     * throws.
     */
    private static Intent clickAndGetStarted(Activity from, int buttonId, Class<?> expected) {
        from.findViewById(buttonId).performClick();
        Intent started = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Each record is persisted right away, so any screen built or resumed afterwards reads the
     * puzzle as SOLVED.
     */
    private void solve(int... puzzles) {
        for (int n : puzzles) {
            PlayerStats.Record r = stats.getRecord(n);
            r.setStatus(PuzzleStatus.SOLVED);
            r.persist();
        }
    }

    /**
     * Looks only at the direct children of selLayout and returns the first ListView found.
     */
    private static ListView listOf(Activity select) {
        ViewGroup box = select.findViewById(R.id.selLayout);
        for (int i = 0; i < box.getChildCount(); i++)
            if (box.getChildAt(i) instanceof ListView) return (ListView) box.getChildAt(i);
        throw new AssertionError("Select shows no list");
    }

    @Test
    public void tocSectionButtonOpensSelectAtTheSectionsFirstPuzzle() {
        TOC toc = Robolectric.buildActivity(TOC.class).setup().get();
        Intent select = clickAndGetStarted(toc, R.id.tocButton2, Select.class);
        // Section button 2 opens Select at puzzle 21.
        assertEquals(21, select.getIntExtra("puzznum", 0));
    }

    @Test
    public void sectionShowsDoneTextOnceAllItsPuzzlesAreSolved() {
        solve(1, 2, 3);
        ActivityController<TOC> controller = Robolectric.buildActivity(TOC.class).setup();
        // With only puzzles 1–3 solved, the first section still shows its plain label.
        assertEquals("#1-20: Max path 10", text(controller.get(), R.id.tocButton1));

        solve(4, 5, 6);
        // A pause and resume is enough for the TOC to read the new records and relabel the
        // section; the activity is not rebuilt.
        controller.pause().resume();
        assertEquals("#1-20 SOLVED", text(controller.get(), R.id.tocButton1));
        assertEquals("#141-6: Challenge", text(controller.get(), R.id.tocButton8));
    }

    @Test
    public void lastSeenButtonReopensTheLastPuzzleUnlessSolved() {
        stats.setLastSeen(3);
        TOC toc = Robolectric.buildActivity(TOC.class).setup().get();
        Intent toSelect = clickAndGetStarted(toc, R.id.lastseenButton, Select.class);
        assertEquals(3, toSelect.getIntExtra("puzznum", 0));
        // The last-seen button opens Select at puzzle 3 with startIfNotSolved set, which makes
        // Select go on to Play unless that puzzle is solved.
        assertTrue(toSelect.getBooleanExtra("startIfNotSolved", false));

        // Taken just before the build, so the idles below are measured from the moment the screen
        // is created.
        long created = SystemClock.uptimeMillis();
        Select select = Robolectric.buildActivity(Select.class, toSelect).setup().get();
        // setup() moves the clock on a little itself; the 400 ms count from the start of onResume
        ShadowLooper.idleMainLooper(created + 399 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        // At 399 ms nothing has started yet; 100 ms more must start Play for puzzle 3.
        assertNull(Shadows.shadowOf(select).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent play = Shadows.shadowOf(select).getNextStartedActivity();
        assertEquals(Play.class.getName(), play.getComponent().getClassName());
        assertEquals(3, play.getIntExtra("puzznum", 0));

        solve(3);
        // Same intent, but puzzle 3 is now solved, so even after a full second Select starts
        // nothing.
        Select again = Robolectric.buildActivity(Select.class, toSelect).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(Shadows.shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void selectListsPuzzlesUnderTheirSectionAndStartsTheClickedOne() {
        TOC toc = Robolectric.buildActivity(TOC.class).setup().get();
        Intent toSelect = clickAndGetStarted(toc, R.id.tocButton1, Select.class);
        Select select = Robolectric.buildActivity(Select.class, toSelect).setup().get();
        ListView list = listOf(select);
        ListAdapter rows = list.getAdapter();
        // Seven rows: the section header at position 0, then puzzles 1 to 6 as SelectRow views.
        // The header reads "Max path size 10", which differs from the TOC button's wording.
        assertEquals(7, rows.getCount());
        View header = rows.getView(0, null, list);
        assertEquals("#1-20: Max path size 10", ((TextView) header).getText().toString());
        for (int n = 1; n <= 6; n++)
            assertEquals(n, ((SelectRow) rows.getView(n, null, list)).getPuzznum());

        // A click on the header row starts nothing. A click on row 2 starts Play for puzzle 2 and
        // records it as last seen.
        list.performItemClick(header, 0, 0);
        assertNull(Shadows.shadowOf(select).getNextStartedActivity());
        list.performItemClick(rows.getView(2, null, list), 2, 0);
        Intent play = Shadows.shadowOf(select).getNextStartedActivity();
        assertEquals(Play.class.getName(), play.getComponent().getClassName());
        assertEquals(2, play.getIntExtra("puzznum", 0));
        assertEquals(2, stats.getLastSeen());
    }

    @Test
    public void solvedRowsShowTheirQuoteAndUnsolvedRowsTheirSize() {
        solve(2);
        // Built without extras, so the list opens at its default position. Rows 1 and 2 are
        // puzzles 1 and 2.
        Select select = Robolectric.buildActivity(Select.class).setup().get();
        ListView list = listOf(select);
        View unsolved = list.getAdapter().getView(1, null, list);
        View solved = list.getAdapter().getView(2, null, list);
        // An unsolved row shows its size and hides its quote; a solved row does the reverse.
        assertEquals("5 x 5", text(unsolved, R.id.sizeLabel));
        assertEquals(View.GONE, unsolved.findViewById(R.id.quoteLabel).getVisibility());
        assertEquals(View.GONE, solved.findViewById(R.id.sizeLabel).getVisibility());
        assertTrue(text(solved, R.id.quoteLabel).startsWith("Small steps"));
    }

    @Test
    public void helpLoadsThePageForTheScreenSizeAndShowsTheStoreButton() {
        TOC toc = Robolectric.buildActivity(TOC.class).setup().get();
        Intent toHelp = clickAndGetStarted(toc, R.id.helpButton, Help.class);

        Help phone = Robolectric.buildActivity(Help.class, toHelp).setup().get();
        WebView web = phone.findViewById(R.id.helpWeb);
        // The default qualifiers get the phone page, and both the store button and its box are
        // shown.
        assertEquals("file:///android_asset/help/Help-phone.html", Shadows.shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, phone.findViewById(R.id.storeButton).getVisibility());
        assertEquals(View.VISIBLE, phone.findViewById(R.id.storeButtonBox).getVisibility());

        // setQualifiers holds for the rest of this test, so each later build uses the new screen
        // size. 600 dp wide already switches to the tablet page.
        RuntimeEnvironment.setQualifiers("w600dp-h960dp");
        Help tablet = Robolectric.buildActivity(Help.class, toHelp).setup().get();
        web = tablet.findViewById(R.id.helpWeb);
        assertEquals("file:///android_asset/help/Help-tablet.html", Shadows.shadowOf(web).getLastLoadedUrl());

        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        Help large = Robolectric.buildActivity(Help.class, toHelp).setup().get();
        web = large.findViewById(R.id.helpWeb);
        assertEquals("file:///android_asset/help/Help-tablet.html", Shadows.shadowOf(web).getLastLoadedUrl());
        // At 800 dp wide the tablet page is kept, and the web view's default font size has to be
        // 18.
        assertEquals(18, web.getSettings().getDefaultFontSize());
    }

    @Test
    public void optionsStoreRingToneAndVolumeAndShowThemNextTime() {
        TOC toc = Robolectric.buildActivity(TOC.class).setup().get();
        Intent toOptions = clickAndGetStarted(toc, R.id.optionsButton, Options.class);

        Options options = Robolectric.buildActivity(Options.class, toOptions).setup().get();
        options.findViewById(R.id.brightButton).performClick();
        assertEquals(ColorTone.BRIGHT, stats.getTone());
        SeekBar bar = options.findViewById(R.id.volBar);
        // The bar's position at opening is the base value: one up gives start + 1, and the
        // following two downs give start − 1.
        int start = bar.getProgress();
        options.findViewById(R.id.upButton).performClick();
        assertEquals(start + 1, stats.getVolFactor());
        options.findViewById(R.id.downButton).performClick();
        options.findViewById(R.id.downButton).performClick();
        assertEquals(start - 1, stats.getVolFactor());
        // Every volume change has to reach both the stored factor and SoundPlayer's volume,
        // including a direct setProgress on the bar.
        assertEquals(start - 1, SoundPlayer.INSTANCE.getVolume());
        bar.setProgress(9);
        assertEquals(9, stats.getVolFactor());
        assertEquals(9, SoundPlayer.INSTANCE.getVolume());

        // A second Options screen has to read the stored tone and volume back into its radio group
        // and seek bar.
        Options next = Robolectric.buildActivity(Options.class, toOptions).setup().get();
        RadioGroup ring = next.findViewById(R.id.ringTypeControl);
        assertEquals(R.id.brightButton, ring.getCheckedRadioButtonId());
        assertEquals(9, ((SeekBar) next.findViewById(R.id.volBar)).getProgress());
        next.findViewById(R.id.fadedButton).performClick();
        assertEquals(ColorTone.FADED, stats.getTone());
    }
}
