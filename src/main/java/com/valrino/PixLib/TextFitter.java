package com.valrino.PixLib;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Fits text into a box of fixed height, laying it out with StaticLayout. The given paint is never
 * changed: each measurement uses a copy at the size being tried. Sizes are in pixels.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class TextFitter {

    /** Text is never shrunk below this many pixels unless the caller asks for less. */
    private static final float DEFAULT_MIN_SIZE = 1.0f;
    private static final String ELLIPSIS = "\u2026";

    private final TextPaint paint;
    private final int boxHeight;
    private final Layout.Alignment alignment;
    private final TextPaint work;
    /** The width last given to fitHeight or fitTextSize; fitText wraps at this width. */
    private int width;

    public TextFitter(TextPaint paint, int boxHeight, Layout.Alignment alignment) {
        this.paint = paint;
        this.boxHeight = boxHeight;
        this.alignment = alignment;
        this.work = new TextPaint(paint);
    }

    /**
     * How many lines of text at textSize fit in the box height, wrapping at width; at least 1.
     * Example: lines 20 px apart in a 90 px box give 4.
     */
    public int fitHeight(float textSize, int width) {
        this.width = width;
        // Two lines measure the distance from one line to the next.
        StaticLayout layout = layout("Ag\nAg", textSize, width);
        int lineHeight = layout.getLineTop(1) - layout.getLineTop(0);
        if (lineHeight <= 0)
            return 1;
        return Math.max(1, this.boxHeight / lineHeight);
    }

    /**
     * The largest size from minSize up to size at which text, wrapped at width, fits in the box
     * height (within a quarter pixel). Returns size when it already fits, and minSize when even
     * that overflows.
     */
    public float fitTextSize(CharSequence text, float size, int width, float minSize) {
        this.width = width;
        if (text == null || fits(text, size, width) || minSize >= size)
            return size;
        float lo = minSize;
        float hi = size;
        // lo always fits or is the floor; hi never fits.
        while (hi - lo > 0.25f) {
            float mid = (lo + hi) / 2;
            if (fits(text, mid, width))
                lo = mid;
            else
                hi = mid;
        }
        return lo;
    }

    /**
     * Kotlin-style default arguments for fitTextSize: bit 8 of mask gives minSize its default,
     * DEFAULT_MIN_SIZE. The last argument is unused.
     */
    public static float fitTextSize(TextFitter fitter, CharSequence text, float size, int width,
                                    float minSize, int mask, Object unused) {
        if ((mask & 8) != 0)
            minSize = DEFAULT_MIN_SIZE;
        return fitter.fitTextSize(text, size, width, minSize);
    }

    /**
     * Returns text, or text cut at a word where possible and ended with an ellipsis, so that at
     * size it wraps at the last fitted width into at most maxLines lines. A maxLines of 0 or less,
     * or no width yet, returns text unchanged.
     */
    public CharSequence fitText(CharSequence text, float size, int maxLines) {
        if (text == null || maxLines <= 0 || this.width <= 0)
            return text;
        StaticLayout layout = layout(text, size, this.width);
        if (layout.getLineCount() <= maxLines)
            return text;
        String s = text.toString();
        int end = layout.getLineEnd(maxLines - 1);
        // Shortens one word (or one character, without spaces) at a time until the cut text and
        // its ellipsis fit.
        while (end > 0) {
            String cut = s.substring(0, end).trim() + ELLIPSIS;
            if (layout(cut, size, this.width).getLineCount() <= maxLines)
                return cut;
            int space = s.lastIndexOf(' ', end - 1);
            end = space > 0 ? space : end - 1;
        }
        return ELLIPSIS;
    }

    private boolean fits(CharSequence text, float size, int width) {
        return layout(text, size, width).getHeight() <= this.boxHeight;
    }

    @SuppressWarnings("deprecation")
    private StaticLayout layout(CharSequence text, float size, int width) {
        this.work.set(this.paint);
        this.work.setTextSize(size);
        int w = Math.max(1, width);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return StaticLayout.Builder.obtain(text, 0, text.length(), this.work, w)
                    .setAlignment(this.alignment)
                    .setLineSpacing(0.0f, 1.0f)
                    .setIncludePad(false)
                    .build();
        return new StaticLayout(text, this.work, w, this.alignment, 1.0f, 0.0f, false);
    }
}
