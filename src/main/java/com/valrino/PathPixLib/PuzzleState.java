/*
 * Holds a puzzle's view state and converts it to and from two storage forms: a binary save stream
 * and an Android Bundle. The binary form is a zero-terminated mode name, then five floats (scale,
 * x and y translation, touch x and y), then one orientation byte; header version 0 holds only the
 * mode name. The Bundle form stores the same values under string keys but leaves out orientation.
 * Both writers decompose zoomMatrix when it is set and the base matrix otherwise. setTouchPoint
 * clears zoomMatrix again.
 */
package com.valrino.PathPixLib;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;

import com.valrino.PixLib.ZoomMatrix;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.charset.StandardCharsets;

/**
 * View state of a puzzle: mode, zoom matrix, touch point and orientation.
 */
public final class PuzzleState {
    private PlayView.Mode mode = PlayView.Mode.VIEW;
    private final ZoomMatrix matrix = new ZoomMatrix(0.0f);
    private final PointF touchPoint = new PointF();
    private boolean fromSavefile;
    private boolean landscape;
    /**
     * Optional override of matrix for saving; null until setZoomMatrix and cleared by
     * setTouchPoint and reset.
     */
    private ZoomMatrix zoomMatrix;

    //region PuzzleStateFactory
    public static final class PuzzleStateFactory {
        private PuzzleStateFactory() {
        }

        public final PuzzleState fromReader(@Nullable PpzReader pr) {
            PuzzleState state = new PuzzleState();
            byte[] buf;
            int idx;

            /**
             * if we were given a null reader, we return an empty
             * state
             */
            if (pr == null)
                return state;

            // header version 0 means the save holds only the mode
            if (pr.getHeaderVersion() == 0)
                return readLegacyState(pr);

            /**
             * if we couldn't read the mode string, return empty
             */

            byte b;
            buf = new byte[32];
            idx = 0;
            // Reads at most 32 bytes, stopping after the first 0. For "VIEW\0", idx ends at 5 and
            // the name has length 4. If 32 bytes arrive with no 0, the last one is dropped.
            do {
                buf[idx] = pr.readByte();
                if (pr.hasError())
                    return state;
                b = buf[idx];
                idx = idx + 1;
            } while ((b != 0) && idx < buf.length);

            String mode_dat = new String(buf, 0, idx - 1, StandardCharsets.UTF_8);
            PlayView.Mode mode = PlayView.Mode.companion.fromName(mode_dat, PlayView.Mode.NULL);

            // Unknown mode names yield the default state, with fromSavefile still false.
            if (mode == PlayView.Mode.NULL)
                return state;

            state.setMode(mode);
            /**
             * from now on, if there is a read error, we return the state we have, which
             * is a partial state with parameters default, up to the point the error
             * occurred
             */

            float scale = pr.readFloat();
            if (pr.hasError())
                return state;
            PuzzleState.matrixOf(state).setScale(scale);

            float transx = pr.readFloat();
            if (pr.hasError())
                return state;

            float transy = pr.readFloat();
            if (pr.hasError())
                return state;

            // The translation is applied after the scale, so it is not scaled. With scale 2 and
            // translation (10, 20), the point (1, 1) maps to (12, 22).
            PuzzleState.matrixOf(state).postTranslate(transx, transy);
            float touchx = pr.readFloat();
            if (pr.hasError())
                return state;

            float touchy = pr.readFloat();
            if (pr.hasError())
                return state;

            getTouchPoint(state).set(touchx, touchy);

            // orientation byte: 'L' for landscape
            byte orientation = pr.readByte();
            if (pr.hasError())
                return state;

            state.setLandscape(orientation == 'L');
            // Marks a complete read; landscape is true only for the byte 'L'.
            state.setFromSavefile(true);
            return state;
        }

        @NotNull
        private PuzzleState readLegacyState(@Nullable PpzReader pr) {
            PuzzleState state = new PuzzleState();
            byte[] buf;
            int idx;

            /**
             * if we were given a null reader, we return an empty
             * state
             */
            if (pr == null)
                return state;

            /**
             * if we couldn't read the mode string, return empty
             */

            byte b;
            buf = new byte[32];
            idx = 0;
            do {
                buf[idx] = pr.readByte();
                if (pr.hasError())
                    return state;
                b = buf[idx];
                idx = idx + 1;
            } while ((b != 0) && idx < buf.length);

            String mode_dat = new String(buf, 0, idx - 1, StandardCharsets.UTF_8);
            PlayView.Mode mode = PlayView.Mode.companion.fromName(mode_dat, PlayView.Mode.NULL);

            if (mode == PlayView.Mode.NULL)
                return state;

            state.setMode(mode);
            state.setFromSavefile(true);
            return state;
        }

        @NotNull
        public final PuzzleState fromBundle(@Nullable Bundle bndl) {
            PuzzleState state = new PuzzleState();

            if (bndl == null)
                return state;

            String mode_dat = bndl.getString(BundleKey.MODE);
            if (mode_dat == null)
                return state;

            PlayView.Mode mode = PlayView.Mode.companion.fromName(mode_dat, PlayView.Mode.NULL);

            if (mode == PlayView.Mode.NULL)
                return state;

            state.setMode(mode);

            // Missing keys give 0, so a bundle without a scale rebuilds a matrix with scale 0.
            // Landscape is never stored in the bundle and stays false.
            float scale = bndl.getFloat(BundleKey.SCALE, 0.f);
            PuzzleState.matrixOf(state).setScale(scale);

            float transx = bndl.getFloat(BundleKey.TRANSX, 0.f);
            float transy = bndl.getFloat(BundleKey.TRANSY, 0.f);

            PuzzleState.matrixOf(state).postTranslate(transx, transy);

            float touchx = bndl.getFloat(BundleKey.TOUCHX, 0.f);
            float touchy = bndl.getFloat(BundleKey.TOUCHY, 0.f);

            getTouchPoint(state).set(touchx, touchy);
            state.setFromSavefile(false);
            return state;
        }

    }
    //endregion

    public final void reset() {
        mode = PlayView.Mode.VIEW;
        matrix.resetZoom();
        zoomMatrix = null;
        touchPoint.set(0.f, 0.f);
        fromSavefile = false;
        landscape = false;
    }

    @NotNull
    public final PointF fillTouchPoint(@NotNull PointF touchPoint) {
        // Copies into the caller's point, so the internal point cannot be changed through the
        // result.
        touchPoint.set(this.touchPoint);
        return touchPoint;
    }

    @NotNull
    public final PlayView.Mode getMode() {
        return mode;
    }

    @NotNull
    public final ZoomMatrix fillMatrix(@NotNull ZoomMatrix pmat) {
        // Copies the base matrix only; zoomMatrix is not consulted.
        pmat.set(matrix);
        return pmat;
    }

    public final void setMatrix(@NotNull Matrix pmat) {
        matrix.set(pmat);
    }

    @Override
    @NotNull
    public String toString() {
        return "" +
                mode + ": " + matrix + "; " +
                touchPoint + "; " +
                (landscape ? "landscape" : "portrait") + ';' +
                (fromSavefile ? "  from savefile" : "");
    }

    /**
     * Returns false at the first failed write, leaving a partial record behind.
     */
    public final boolean writeTo(@NotNull PuzzleActivity act, @NotNull PpzWriter ob) {
        PointF point;
        boolean success = ob.writeString(mode.name());
        if (!success)
            return false;

        // Explicit terminator that fromReader looks for at the end of the mode name.
        success = ob.writeByte(0);
        if (!success)
            return false;

        ZoomMatrix matx = zoomMatrix != null ? zoomMatrix : matrix;
        point = new PointF();
        // decompose also fills point. Its x and y are written after the scale, in the order
        // fromReader reads them back.
        success = ob.writeFloat(matx.decompose(point));
        if (!success)
            return false;

        success = ob.writeFloat(point.x);
        if (!success)
            return false;

        success = ob.writeFloat(point.y);
        if (!success)
            return false;

        success = ob.writeFloat(touchPoint.x);
        if (!success)
            return false;

        success = ob.writeFloat(touchPoint.y);
        if (!success)
            return false;

        // Orientation comes from the activity at write time, and the landscape field is updated as
        // a side effect.
        landscape = act.getSParams().isLandscape();
        success = ob.writeByte(landscape ? 'L' : 'P');
        if (!success)
            return false;

        return true;
    }

    /**
     * Mirrors writeTo but omits orientation, matching fromBundle.
     */
    public final void saveState(@NotNull Bundle bundle) {
        bundle.putString(BundleKey.MODE, mode.name());
        ZoomMatrix matx = zoomMatrix != null ? zoomMatrix : matrix;
        PointF point = new PointF();
        bundle.putFloat(BundleKey.SCALE, matx.decompose(point));
        bundle.putFloat(BundleKey.TRANSX, point.x);
        bundle.putFloat(BundleKey.TRANSY, point.y);

        bundle.putFloat(BundleKey.TOUCHX, touchPoint.x);
        bundle.putFloat(BundleKey.TOUCHY, touchPoint.y);
    }

    /**
     * zoomMatrix is not copied, so this state keeps its own override, if any.
     */
    public final void copyFrom(@NotNull PuzzleState ps) {
        mode = ps.mode;
        matrix.set(ps.matrix);
        touchPoint.set(ps.touchPoint);
        fromSavefile = ps.fromSavefile;
        landscape = ps.landscape;
    }

    public final void setMode(@NotNull PlayView.Mode mode) {
        this.mode = mode;
    }

    public final void setFromSavefile(boolean b) {
        fromSavefile = b;
    }

    public final void setZoomMatrix(@NotNull Matrix pmat) {
        // Reuses the existing override object when there is one; otherwise it stores a new
        // ZoomMatrix built from pmat.
        if (zoomMatrix != null)
            zoomMatrix.set(pmat);
        if (zoomMatrix == null)
            zoomMatrix = new ZoomMatrix(pmat);
    }

    public final void setTouchPoint(@NotNull PointF touchPoint) {
        this.touchPoint.set(touchPoint);
        zoomMatrix = null;
    }

    public final void setLandscape(boolean b) {
        landscape = b;
    }

    public final boolean isFromSavefile() {
        return fromSavefile;
    }

    private class BundleKey {
        public static final String MODE = "mode";
        public static final String SCALE = "scale";
        public static final String TRANSX = "transx";
        public static final String TRANSY = "transy";
        public static final String TOUCHX = "touchx";
        public static final String TOUCHY = "touchy";
    }

    public static final PuzzleStateFactory companion = new PuzzleStateFactory();

    /**
     * Gives the factory the live internal matrix, so changes through it alter the state directly.
     */
    public static final ZoomMatrix matrixOf(PuzzleState st) {
        return st.matrix;
    }

    public static final PointF getTouchPoint(PuzzleState st) {
        return st.touchPoint;
    }
}
