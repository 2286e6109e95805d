/*
 * Base activity that counts started instances of itself and its subclasses in static fields, with
 * changes made under the class lock, so it knows when the whole app goes to the background. When
 * the last one stops, it schedules server polling, marks the app as in the background and arms two
 * one-shot timers: after 5 seconds the server client is stopped, and after 30 seconds the activity
 * finishes and sets a killed flag, unless the database uses the default passphrase. sStartIndex
 * acts as a generation number, so a timer armed before a later onStart does nothing. A later
 * onCreate that sees the killed flag with no started activity closes the database, schedules the
 * splash screen and kills the process, while onResume finishes any activity while the flag is set.
 */
package com.evronex.icrypt;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.evronex.client.Logger;
import com.evronex.client.NativeClient;
import com.evronex.client.NativeCrashManager;
import com.evronex.common.CommunicationManager;
import com.evronex.common.DBManager;
import com.evronex.common.ExceptionHandler;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public class iCryptActivity extends FragmentActivity {
    /**
     * Both delays are in seconds and are multiplied by 1000 when passed to Timer.schedule, which
     * takes milliseconds.
     */
    private static final int cDisconnectCommsDelayInSeconds = 5;
    private static final int cDisconnectDatabaseDelayInSeconds = 30;
    /**
     * Number of activities between onStart and onStop; zero means none is started and the app is
     * in the background.
     */
    private static int sStartCount = 0;
    /**
     * Only ever incremented, once per onStart; timers capture it, so a stop at index 3 followed by
     * a restart (index 4) makes the old timers see 3 != 4 and skip their work.
     */
    private static int sStartIndex = 0;
    private static boolean sCheckedForUpdates = false;
    private static boolean sCheckedForCrashes = false;
    private static boolean sSetUpNativeCrashHandler = false;
    /**
     * Set only by the database timer and cleared only by the restart branch of onCreate.
     */
    private static boolean sKilled = false;

    enum StopType {
        Connection,
        Database
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        iCryptApp.loadNativeLibraries(this, false);
        Logger.d("iCryptActivity", getClass().getSimpleName() + ".onCreate");
        super.onCreate(savedInstanceState);
        synchronized (iCryptActivity.class) {
            iCryptApp.setBackupContext(this);
        }
        // A new activity is being created after the 30-second timer fired while the app was fully
        // stopped, so the process is restarted rather than reused.
        if (sStartCount == 0 && sKilled) {
            Logger.d("iCryptActivity", getClass().getSimpleName() + ".onCreate (was killed, closing databases)");
            sKilled = false;
            DBManager.INSTANCE().closeDatabase();

            // kill app and restart from here
            Intent mStartActivity = new Intent(getApplicationContext(), DlgSplashScreen.class);
            // FLAG_CANCEL_CURRENT drops any earlier pending intent with this request code before
            // the new one is built.
            int mPendingIntentId = 123456;
            PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The alarm fires 100 ms from now, after killProcess below has ended this process, and
            // starts the splash screen in a new one.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            if (sStartCount == 0) {
                iCryptApp.loadNativeLibraries(this, false);
            }
            setEnglish();
            setupNativeCrashHandler();
            checkForUpdates();
        }
    }

    /**
     * Called on a timer thread; the lock and the rechecks make it act only if no activity has
     * started since the timer was armed.
     */
    void onTimer(final StopType type, final int index) {
        synchronized (iCryptActivity.class) {
            if (type == StopType.Connection && sStartCount == 0 && index == sStartIndex) {
                CommunicationManager.INSTANCE().stopClient();
            }
            // With the default passphrase the activity is not finished and sKilled stays false, so
            // the database stays open.
            if (type == StopType.Database && sStartCount == 0 && index == sStartIndex && !DBManager.INSTANCE().isUsingDefaultPassphrase()) {
                sKilled = true;
                finish();
            }
        }
    }

    @Override
    protected void onStop() {
        synchronized (iCryptActivity.class) {
            Logger.d("iCryptActivity", getClass().getSimpleName() + ".onStop (" + (sStartCount - 1) + ")");
            // Pre-decrement, so the value logged above equals the new count; only the transition
            // to zero arms the timers.
            if (--sStartCount == 0) {
                PollServerService.schedule();
                iCryptApp.setInBackground(true);
                // Copied before scheduling so each timer compares against the generation of this
                // particular stop.
                final int index = sStartIndex;
                Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Each Timer runs its task on its own thread, so the default exception
                        // handler is set from inside the task.
                        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
                        onTimer(StopType.Connection, index);
                    }
                }, cDisconnectCommsDelayInSeconds * 1000);
                Timer t1 = new Timer();
                t1.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
                        onTimer(StopType.Database, index);
                    }
                }, cDisconnectDatabaseDelayInSeconds * 1000);
            }
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        synchronized (iCryptActivity.class) {
            Logger.d("iCryptActivity", getClass().getSimpleName() + ".onStart");
            // Only the first start after the background (count 0) marks the app as foreground and
            // logs the app-opened event.
            if (sStartCount == 0) {
                iCryptApp.setInBackground(false);
                iCryptApp.setCurrentContext(this);
                Logger.i("iCryptApp", "---------------------------------------------------");
                Logger.i("iCryptApp", "|                   app opened                    |");
                Logger.i("iCryptApp", "---------------------------------------------------");
                Logger.i("iCryptApp", iCryptApp.getVersion());
                iCryptApp.event("app_opened");
            }
            sStartCount++;
            sStartIndex++;
        }
        super.onStart();
        // Runs on every onStart, after the counters are updated, not only on the first one.
        CommunicationManager.INSTANCE().resumeServerConnection(false);
    }

    @Override
    protected void onPause() {
        Logger.d("iCryptActivity", getClass().getSimpleName() + ".onPause");
        iCryptApp.setapplicationActiveStatus(false);
        super.onPause();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onResume() {
        super.onResume();
        // Any activity resumed after the database timer fired is finished at once instead of being
        // shown.
        if (sKilled) {
            Logger.d("iCryptActivity", getClass().getSimpleName() + ".onResume (but killed)");
            finish();
        } else {
            Logger.d("iCryptActivity", getClass().getSimpleName() + ".onResume");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // FLAG_SECURE keeps the window contents out of screenshots and non-secure
                // displays.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
            iCryptApp.setCurrentContext(this);
            iCryptApp.setapplicationActiveStatus(true);
            setEnglish();
            GcmIntentService.dismissNotification();
            checkForCrashes();
        }
    }

    @Override
    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
        int width = outBitmap.getWidth();
        int height = outBitmap.getHeight();

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo_all_screens);
        canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(0, 0, width, height), new Paint());

        return true;
    }

    /**
     * Replaces the configuration with US English on the base context resources; it runs in both
     * onCreate and onResume.
     */
    private void setEnglish() {
        Locale locale = new Locale("en", "US");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    private void checkForUpdates() {
        // Runs at most once per process; the flag is set before the store check, so store builds
        // never register for updates.
        if (!sCheckedForUpdates) {
            sCheckedForUpdates = true;
            if (!iCryptApp.isStoreApp()) {
                UpdateManager.register(this, iCryptApp.getHockeyAppId());
            }
        }
    }

    private void checkForCrashes() {
        // Registered at most once per process, on the first resume of any activity.
        if (!sCheckedForCrashes) {
            CrashManager.register(this, iCryptApp.getHockeyAppId());
            sCheckedForCrashes = true;
        }
    }

    private void setupNativeCrashHandler() {
        if (!sSetUpNativeCrashHandler) {
            Constants.loadFromContext(this);
            NativeClient c = CommunicationManager.INSTANCE().getClient();
            // With no client yet, the breakpad setup is skipped, yet the flag below is still set,
            // so it is not retried in this process.
            if (c != null) {
                c.setUpBreakpad(Constants.FILES_PATH);
            }
            NativeCrashManager.handleDumpFiles(this, iCryptApp.getHockeyAppId());
            sSetUpNativeCrashHandler = true;
        }
    }
}
