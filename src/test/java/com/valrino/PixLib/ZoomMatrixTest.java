/*
 * Checks ZoomMatrix's mapping between content and screen coordinates: a uniform scale followed by
 * a translation. assertZoom reads both back through decompose, which returns the scale and writes
 * the translation into the given point, so each test states a whole matrix as three numbers.
 */
package com.valrino.PixLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoomMatrixTest {

    private static final float EPS = 1e-4f;

    private static void assertZoom(ZoomMatrix m, float scale, float tx, float ty) {
        PointF t = new PointF();
        assertEquals(scale, m.decompose(t), EPS);
        assertEquals(tx, t.x, EPS);
        assertEquals(ty, t.y, EPS);
    }

    @Test
    public void fitScalesByTheTighterSideAndCentres() {
        // Wide content: the width limits, the spare height is split above and below.
        assertZoom(ZoomMatrix.companion.fit(new RectF(0, 0, 1000, 500), new RectF(0, 0, 400, 400)),
                0.4f, 0f, 100f);
        // Offset rects, the height limits: centre (200,150) * 0.5 lands on dst centre (210,70).
        assertZoom(ZoomMatrix.companion.fit(new RectF(100, 50, 300, 250), new RectF(10, 20, 410, 120)),
                0.5f, 110f, -5f);
        // An empty source keeps scale 1 and only aligns the centres.
        assertZoom(ZoomMatrix.companion.fit(new RectF(10, 10, 10, 30), new RectF(0, 0, 100, 100)),
                1f, 40f, 30f);
    }

    @Test
    public void pointIsMappedAndUnmappedAtScaleAndTranslation() {
        ZoomMatrix m = new ZoomMatrix(2.5f);
        m.postTranslate(30f, -20f);
        // (4, 8) × 2.5 = (10, 20), and adding (30, -20) gives (40, 0).
        PointF p = m.mapPoint(new PointF(), new PointF(4f, 8f));
        assertEquals(40f, p.x, EPS);
        assertEquals(0f, p.y, EPS);
        // In place, as PinchListener's focus point and PlayView's drag start use it.
        m.unmapPoint(p, p);
        assertEquals(4f, p.x, EPS);
        assertEquals(8f, p.y, EPS);
    }

    @Test
    public void rectRoundTripsThroughScreenWithRounding() {
        ZoomMatrix m = new ZoomMatrix(2.5f);
        m.postTranslate(30f, -20f);
        Rect content = new Rect(1, 2, 5, 6);
        Rect screen = m.mapRect(new Rect(), content);
        assertEquals(new Rect(33, -15, 43, -5), screen); // 32.5 and 42.5 round up
        // Unmapping rounds too: (33 - 30) / 2.5 = 1.2 goes back to 1 and (43 - 30) / 2.5 = 5.2 to
        // 5, so the rounded screen rect returns exactly to the content rect.
        assertEquals(content, m.unmapRect(new Rect(), screen));
    }

    @Test
    public void unsetZoomHasNoInverse() {
        ZoomMatrix m = new ZoomMatrix(2f);
        m.postTranslate(5f, 5f);
        // After resetZoom, decompose reports scale 0 and no translation, even though a translation
        // was set before.
        m.resetZoom();
        assertZoom(m, 0f, 0f, 0f);
        PointF p = m.unmapPoint(new PointF(), new PointF(7f, 9f));
        assertEquals(0f, p.x, 0f);
        assertEquals(0f, p.y, 0f);
        // With no inverse, unmapRect overwrites the non-empty destination with an empty rect
        // rather than leaving it as it was.
        assertTrue(m.unmapRect(new Rect(1, 1, 9, 9), new Rect(0, 0, 100, 100)).isEmpty());
    }
}
