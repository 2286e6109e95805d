// Stands in for Logger of the maker's native client library, which can't be had: writes to android.util.Log.
package com.evronex.client;

import android.util.Log;

public final class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void printException(Throwable e) {
        Log.e("Exception", Log.getStackTraceString(e));
    }
}
