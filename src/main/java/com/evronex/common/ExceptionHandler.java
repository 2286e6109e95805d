package com.evronex.common;

import android.util.Log;

import com.evronex.client.Logger;

/**
 * Logs an uncaught exception, then hands it to the platform's own handler. That handler is kept
 * once: the app installs a new ExceptionHandler on many threads.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static Thread.UncaughtExceptionHandler platformHandler;

    public ExceptionHandler() {
        synchronized (ExceptionHandler.class) {
            Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
            if (platformHandler == null && !(current instanceof ExceptionHandler)) {
                platformHandler = current;
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Logger.e("ExceptionHandler", "Uncaught exception in thread '" + thread.getName() + "': " + Log.getStackTraceString(e));
        if (platformHandler != null) {
            platformHandler.uncaughtException(thread, e);
        }
    }
}
