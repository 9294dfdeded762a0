package com.valrino.common.log

import android.util.Log
import java.util.logging.Level

/**
 * The app's one logger. log and warn write to the Android log when the level lets them through;
 * fatal logs and then throws, so it never returns.
 */
class Logger private constructor() {
    companion object companion {
        private const val TAG = "PathPix"

        var level: Level = Level.INFO

        fun log(msg: String) {
            if (level.intValue() <= Level.INFO.intValue()) Log.i(TAG, msg)
        }

        fun warn(msg: String) {
            if (level.intValue() <= Level.WARNING.intValue()) Log.w(TAG, msg)
        }

        fun fatal(msg: String): Nothing {
            Log.e(TAG, msg)
            throw IllegalStateException(msg)
        }
    }
}
