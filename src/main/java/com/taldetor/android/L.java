package com.taldetor.android;

import android.util.Log;

/**
 * Static logging helper: every call takes a first value and any number of further values, which
 * are joined into one message. Debug messages are written only when debugLogEnabled is set.
 */
public class L {
    public static String LOGTAG = "Taldetor";
    public static boolean debugLogEnabled = false;

    public static void d(String first, Object... rest) {
        if (debugLogEnabled) Log.d(LOGTAG, join(first, rest));
    }

    public static void i(String first, Object... rest) {
        Log.i(LOGTAG, join(first, rest));
    }

    public static void w(String first, Object... rest) {
        Log.w(LOGTAG, join(first, rest));
    }

    public static void e(String first, Object... rest) {
        Log.e(LOGTAG, join(first, rest));
    }

    private static String join(String first, Object... rest) {
        StringBuilder sb = new StringBuilder(String.valueOf(first));
        for (Object o : rest) {
            sb.append(o instanceof Throwable ? Log.getStackTraceString((Throwable) o) : String.valueOf(o));
        }
        return sb.toString();
    }
}
