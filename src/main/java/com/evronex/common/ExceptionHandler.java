package com.evronex.common;

import android.util.Log;

import com.evronex.client.Logger;

/**
 * Logs an uncaught exception, then hands it on to the handler that was the default when this one was
 * made (HockeyApp's or the platform's), never to another ExceptionHandler: the app installs a new
 * ExceptionHandler on many threads. An exception that comes back through HockeyApp's handler to an
 * earlier ExceptionHandler is not logged again.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * The exception last logged on this thread. When the chain brings the same exception back, it
     * is skipped; a different one is logged.
     */
    private static final ThreadLocal<Throwable> logged = new ThreadLocal<Throwable>();
    private final Thread.UncaughtExceptionHandler next;

    public ExceptionHandler() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // When the default is already an ExceptionHandler, its own next is taken, so handlers
        // never chain to one another and each exception is logged once.
        next = current instanceof ExceptionHandler ? ((ExceptionHandler) current).next : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        if (logged.get() != e) {
            logged.set(e);
            Logger.e("ExceptionHandler", "Uncaught exception in thread '" + thread.getName() + "': " + Log.getStackTraceString(e));
        }
        // With no default handler set at construction, the exception is only logged.
        if (next != null) {
            next.uncaughtException(thread, e);
        }
    }
}
