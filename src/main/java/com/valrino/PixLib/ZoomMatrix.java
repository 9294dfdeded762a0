package com.valrino.PixLib;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A matrix holding only a uniform scale and a translation: screen = scale * content + translation.
 * The scale is read from the x scale entry. A scale of 0 means "no zoom chosen yet".
 */
@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public class ZoomMatrix extends Matrix {

    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * Scales src to fit inside dst, aspect kept, and centres it there (ScaleToFit.CENTER).
         * Example: src 0,0-1000,500 into dst 0,0-400,400 gives scale 0.4 and translation (0, 100).
         * An empty src gives scale 1 with the centres aligned.
         */
        public ZoomMatrix fit(RectF src, RectF dst) {
            float sw = src.width();
            float sh = src.height();
            float scale = 1.0f;
            if (sw > 0 && sh > 0)
                scale = Math.min(dst.width() / sw, dst.height() / sh);
            ZoomMatrix mat = new ZoomMatrix(scale);
            mat.postTranslate(dst.centerX() - scale * src.centerX(),
                    dst.centerY() - scale * src.centerY());
            return mat;
        }
    }

    private final float[] values = new float[9];

    /** The identity: scale 1, no translation. */
    public ZoomMatrix() {
        super();
    }

    /** Scale only, no translation. */
    public ZoomMatrix(float scale) {
        super();
        setScale(scale);
    }

    /** A copy of mat, which should itself hold only uniform scale and translation. */
    public ZoomMatrix(Matrix mat) {
        super(mat);
    }

    public float getScale() {
        getValues(values);
        return values[MSCALE_X];
    }

    /** Sets a pure scale, dropping any translation (like Matrix.setScale(s, s)). */
    public void setScale(float scale) {
        setScale(scale, scale);
    }

    /** Back to the unset zoom: scale 0, no translation. */
    public void resetZoom() {
        setScale(0.0f);
    }

    /** Returns the scale and fills translation with the x and y offsets. */
    public float decompose(PointF translation) {
        getValues(values);
        translation.set(values[MTRANS_X], values[MTRANS_Y]);
        return values[MSCALE_X];
    }

    public PointF getTranslation(PointF dst) {
        getValues(values);
        dst.set(values[MTRANS_X], values[MTRANS_Y]);
        return dst;
    }

    /** Content to screen: dst = scale * src + translation. dst may be src. */
    public PointF mapPoint(PointF dst, PointF src) {
        getValues(values);
        float s = values[MSCALE_X];
        dst.set(s * src.x + values[MTRANS_X], s * src.y + values[MTRANS_Y]);
        return dst;
    }

    /** Screen to content: dst = (src - translation) / scale. A zero scale has no inverse and gives 0,0. */
    public PointF unmapPoint(PointF dst, PointF src) {
        getValues(values);
        float s = values[MSCALE_X];
        if (s == 0.0f) {
            dst.set(0.0f, 0.0f);
            return dst;
        }
        dst.set((src.x - values[MTRANS_X]) / s, (src.y - values[MTRANS_Y]) / s);
        return dst;
    }

    /** Maps src to screen into dst, edges rounded to the nearest pixel. dst may be src. */
    public Rect mapRect(Rect dst, Rect src) {
        getValues(values);
        float s = values[MSCALE_X];
        float tx = values[MTRANS_X];
        float ty = values[MTRANS_Y];
        setRounded(dst, s * src.left + tx, s * src.top + ty, s * src.right + tx, s * src.bottom + ty);
        return dst;
    }

    /**
     * Maps screen rect src back to content into dst, edges rounded to the nearest unit. A zero
     * scale gives an empty dst.
     */
    public Rect unmapRect(Rect dst, Rect src) {
        getValues(values);
        float s = values[MSCALE_X];
        if (s == 0.0f) {
            dst.setEmpty();
            return dst;
        }
        float tx = values[MTRANS_X];
        float ty = values[MTRANS_Y];
        setRounded(dst, (src.left - tx) / s, (src.top - ty) / s, (src.right - tx) / s, (src.bottom - ty) / s);
        return dst;
    }

    // A negative scale flips the edges, so they are sorted before rounding.
    private static void setRounded(Rect dst, float l, float t, float r, float b) {
        dst.set(Math.round(Math.min(l, r)), Math.round(Math.min(t, b)),
                Math.round(Math.max(l, r)), Math.round(Math.max(t, b)));
    }
}
