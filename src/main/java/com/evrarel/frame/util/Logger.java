/*
 * Wraps android.util.Log at debug, info and error levels; log and info both write at info level,
 * and String.valueOf turns a null message into the text "null".
 */
package com.evrarel.frame.util;

import android.util.Log;

/** Static log helpers; every line goes out under Util.tag. */
public class Logger {

    public static void debug(String message) {
        Log.d(Util.tag, String.valueOf(message));
    }

    public static void log(String message) {
        Log.i(Util.tag, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(Util.tag, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(Util.tag, String.valueOf(message));
    }

    public static void logError(String message, Throwable throwable) {
        Log.e(Util.tag, String.valueOf(message), throwable);
    }
}
