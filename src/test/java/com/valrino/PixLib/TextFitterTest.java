/*
 * Measures TextFitter against real text layout, run in NATIVE graphics mode so that text is
 * actually measured. height lays text out at a given size in a StaticLayout of the test width with
 * no padding. That gives the reference for checking fitted sizes, while fitter builds a TextFitter
 * with the shared paint for a given box height.
 */
package com.valrino.PixLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextFitterTest {

    private static final String LONG = "Every line remembers the way home, and every way home"
            + " remembers the patient hand that drew it across the board one cell at a time.";
    private static final String SHORT = "Two ends, one road.";
    private static final int WIDTH = 300;

    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    private TextFitter fitter(int boxHeight) {
        return new TextFitter(paint, boxHeight, Layout.Alignment.ALIGN_NORMAL);
    }

    private int height(CharSequence text, float size) {
        // Copies the shared paint so setting the size here leaves it unchanged for the fitters.
        TextPaint p = new TextPaint(paint);
        p.setTextSize(size);
        return StaticLayout.Builder.obtain(text, 0, text.length(), p, WIDTH)
                .setIncludePad(false).build().getHeight();
    }

    @Test
    public void fitHeightGrowsWithBoxAndShrinkingSizeButIsAtLeastOne() {
        int base = fitter(200).fitHeight(20f, WIDTH);
        assertTrue(base > 1);
        assertTrue(fitter(400).fitHeight(20f, WIDTH) > base);
        assertTrue(fitter(200).fitHeight(10f, WIDTH) > base);
        // A box of 5 cannot hold 40 px text, yet the result floors at 1 rather than 0.
        assertEquals(1, fitter(5).fitHeight(40f, WIDTH));
    }

    @Test
    public void fitTextSizeShrinksLongTextToTheLargestFittingSize() {
        int box = 60;
        assertTrue(height(LONG, 30f) > box);
        float size = fitter(box).fitTextSize(LONG, 30f, WIDTH, 4f);
        assertTrue(size < 30f);
        // Together with the next check this pins the answer to within 0.5 of the largest size that
        // fits the 60-high box.
        assertTrue(height(LONG, size) <= box);
        assertTrue(height(LONG, size + 0.5f) > box);
        // Text that already fits comes back at exactly the starting size.
        assertEquals(20f, fitter(box).fitTextSize(SHORT, 20f, WIDTH, 4f), 0f);
    }

    @Test
    public void defaultMinimumIsTheFloorWhenNothingFits() {
        // SelectRow's call: mask bit 8 replaces the given minimum 0 by the default 1 px.
        assertEquals(1f, TextFitter.fitTextSize(fitter(0), LONG, 30f, WIDTH, 0f, 8, null), 0f);
    }

    @Test
    public void fitTextCutsWholeWordsToTheAllowedLines() {
        TextPaint p = new TextPaint(paint);
        p.setTextSize(20f);
        // The first line is exactly filled, so the ellipsis only fits once its long word goes.
        String line = "Ab WWWWWWWWWWWW";
        // Taking the ceiling and adding 1 makes the first line fit with no room to spare, so the
        // added " WWWW" wraps to a second line.
        int width = (int) Math.ceil(p.measureText(line)) + 1;
        TextFitter f = fitter(1000);
        f.fitTextSize(SHORT, 20f, width, 1f); // sets the width, as in SelectRow.updateQuote
        assertEquals("Ab\u2026", f.fitText(line + " WWWW", 20f, 1).toString());
        // Text that fits in the allowed lines comes back as the same object, not a copy.
        assertSame(SHORT, f.fitText(SHORT, 20f, 2));
    }
}
