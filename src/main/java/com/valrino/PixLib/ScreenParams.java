package com.valrino.PixLib;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen size, density and unit conversions for one activity. Every value is read from the
 * activity's current DisplayMetrics and Configuration, so it follows rotation.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class ScreenParams {

    /** Smallest width, in dp, from which a screen counts as a tablet. */
    private static final int TABLET_DP = 600;
    /** Smallest width, in dp, from which a tablet counts as large. */
    private static final int LARGE_TABLET_DP = 720;
    /** Smallest width, in dp, below which a screen counts as small. */
    private static final int SMALL_DP = 360;
    /** Current width, in dp, from which a screen counts as wide. */
    private static final int WIDE_DP = 600;

    private final Activity activity;

    public ScreenParams(Activity activity) {
        this.activity = activity;
    }

    private DisplayMetrics metrics() {
        return activity.getResources().getDisplayMetrics();
    }

    private Configuration config() {
        return activity.getResources().getConfiguration();
    }

    /** Width of the app's display area in pixels, in the current orientation. */
    public int getWidth() {
        return metrics().widthPixels;
    }

    /** Height of the app's display area in pixels, in the current orientation. */
    public int getHeight() {
        return metrics().heightPixels;
    }

    /** Pixels per dp: 1 at 160 dpi, 2 at 320 dpi. */
    public float getDensity() {
        return metrics().density;
    }

    /** Example: 15 dp at density 2 gives 30 px. */
    public int dpToPx(int dp) {
        return Math.round(dp * getDensity());
    }

    public float dpToPx(float dp) {
        return dp * getDensity();
    }

    /** Example: 64 px at density 2 gives 32 dp. */
    public float pxToDp(float px) {
        return px / getDensity();
    }

    /**
     * Physical inches to pixels, rounded. Uses the mean of xdpi and ydpi, unless that is off by
     * more than a factor of 2 from densityDpi (some devices report wrong values); then densityDpi.
     * Example: 1.4 inches at 320 dpi gives 448 px.
     */
    public int inchesToPx(float inches) {
        DisplayMetrics dm = metrics();
        float dpi = (dm.xdpi + dm.ydpi) / 2;
        float nominal = dm.densityDpi;
        if (!(dpi > 0) || (nominal > 0 && (dpi > 2 * nominal || 2 * dpi < nominal)))
            dpi = nominal > 0 ? nominal : DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(inches * dpi);
    }

    /**
     * Text-shadow units to pixels. The units scale like sp, so shadows keep their size relative to
     * text under the user's font scale. Example: 2 units at density 2 and font scale 1 give 4 px.
     */
    public float scale(float units) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, units, metrics());
    }

    /** From the configuration; when it is undefined, width greater than height. */
    public boolean isLandscape() {
        int o = config().orientation;
        if (o == Configuration.ORIENTATION_LANDSCAPE)
            return true;
        if (o == Configuration.ORIENTATION_PORTRAIT)
            return false;
        return getWidth() > getHeight();
    }

    /** Exactly one of isPortrait and isLandscape is true. */
    public boolean isPortrait() {
        return !isLandscape();
    }

    /** The shorter screen side in dp; it does not change with rotation. */
    public int getSmallestWidthDp() {
        int sw = config().smallestScreenWidthDp;
        if (sw != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED)
            return sw;
        return Math.round(pxToDp(Math.min(getWidth(), getHeight())));
    }

    /** Smallest width under 360 dp, such as a 320 dp phone. */
    public boolean isSmallScreen() {
        return getSmallestWidthDp() < SMALL_DP;
    }

    /** Smallest width of at least 600 dp. */
    public boolean isTablet() {
        return getSmallestWidthDp() >= TABLET_DP;
    }

    /** Smallest width of at least 720 dp, such as a 10 inch tablet. */
    public boolean isLargeTablet() {
        return getSmallestWidthDp() >= LARGE_TABLET_DP;
    }

    /** Current width of at least 600 dp, so a phone in landscape may count as wide. */
    public boolean isWideScreen() {
        int w = config().screenWidthDp;
        if (w == Configuration.SCREEN_WIDTH_DP_UNDEFINED)
            w = Math.round(pxToDp(getWidth()));
        return w >= WIDE_DP;
    }
}
