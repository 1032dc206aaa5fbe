package com.sollavo.core.utils;

import android.util.Log;

/**
 * The app's log: debug and error lines under one tag, to android.util.Log.
 * A null Throwable is accepted and logs the message alone.
 */
public class Logger {

    public static final String TAG = "Sollavo";

    private Logger() {}

    public static void logD(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logD(String message, Throwable throwable) {
        Log.d(TAG, String.valueOf(message), throwable);
    }

    public static void logE(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void logE(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }
}
