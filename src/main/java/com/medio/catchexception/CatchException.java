/*
 * Static logging helpers under one tag: log writes a warning, and logException writes an error
 * with the full stack trace.
 */
package com.medio.catchexception;

import android.util.Log;

/**
 * Reports caught exceptions, and notes that help to read them, to the log.
 */
public class CatchException {

    private static final String TAG = "CatchException";

    public static void log(String message) {
        Log.w(TAG, message);
    }

    public static void logException(Throwable ex) {
        Log.e(TAG, String.valueOf(ex), ex);
    }
}
