/*
 * Writes the SDK's messages to android.util.Log: plain logs go to debug with an optional
 * throwable, leveled logs pick warning or info by number, and errors go to the error level.
 */
package ai.bellalin.core

import android.util.Log

/**
 * The SDK's log, written to android.util.Log. Levels: 1 warning, 2 info, else debug.
 */
object Logger {

    fun log(tag: String, message: String, throwable: Throwable? = null) {
        Log.d(tag, message, throwable)
    }

    fun log(level: Int, tag: String, message: String) {
        when (level) {
            1 -> Log.w(tag, message)
            2 -> Log.i(tag, message)
            else -> Log.d(tag, message)
        }
    }

    fun error(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
