/*
 * Time stamps come from SystemClock.uptimeMillis, the milliseconds since boot not counting deep
 * sleep, which never run backward, so only differences between stamps matter.
 */
package com.valrino.PathPixLib;

import android.os.SystemClock;

/** Time stamps for cell changes. */
public final class Clock {
    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public long now() {
            return SystemClock.uptimeMillis();
        }
    }
}
