/*
 * Checks that an uncaught exception on a worker thread that installs ExceptionHandler is logged
 * once under its tag and leaves exactly one HockeyApp crash file.
 */
package com.evronex.common;

import static org.junit.Assert.assertEquals;

import com.evronex.icrypt.StartApp;

import net.hockeyapp.android.Constants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {
    @Rule
    public final TestRule app = StartApp.session(null);

    @Test
    public void workerThreadCrashIsLoggedOnceAndReportedOnceToHockeyApp() throws Exception {
        // the first screen registers HockeyApp's CrashManager
        StartApp.launch();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // as each of the app's worker threads does
                Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
                throw new IllegalStateException("worker failed");
            }
        });
        worker.start();
        // Waits up to ten seconds for the worker to die before counting.
        worker.join(10000);

        assertEquals(1, ShadowLog.getLogsForTag("ExceptionHandler").size());
        // HockeyApp saves each crash report as a .stacktrace file in its files directory, so one
        // file means one report.
        assertEquals(1, new File(Constants.FILES_PATH).list((dir, name) -> name.endsWith(".stacktrace")).length);
    }
}
