/*
 * Sends info, warning and error messages to android.util.Log under one fixed tag; e adds a stack
 * trace when error is non-null.
 */
package com.alrario.app.util

import android.util.Log

/** The app's one log tag. */
object StoryLog {
    private const val TAG = "AlraRio"

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun e(message: String, error: Throwable? = null) {
        Log.e(TAG, message, error)
    }
}
