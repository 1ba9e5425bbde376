package com.obravik.utils

import android.util.Log

object LogUtil {
    private const val TAG = "ChargerSound"

    /** Logs the name of the method that calls it. */
    fun d() {
        // Element 0 of the stack trace is d itself, so element 1 is its caller.
        Log.d(TAG, Throwable().stackTrace[1].methodName)
    }

    fun d(msg: String) {
        Log.d(TAG, msg)
    }
}
