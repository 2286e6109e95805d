package com.evronex.icrypt;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;

/**
 * While the app is in the background (or after a reboot) an alarm starts this service now and then;
 * each run resumes the server connection so new messages are fetched.
 */
public class PollServerService extends IntentService {
    /**
     * Inexact repeating, so the system may shift or batch the runs.
     */
    private static final long cPollInterval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    public PollServerService() {
        super("PollServerService");
    }

    public static void schedule() {
        schedule(iCryptApp.getAppContext());
    }

    public static void schedule(Context ctx) {
        // The same intent and request code 0 give the same PendingIntent, so scheduling again
        // replaces the alarm instead of adding a second one.
        PendingIntent poll = PendingIntent.getService(ctx, 0, new Intent(ctx, PollServerService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Elapsed time ignores wall-clock changes and wakes the device. The first run comes one
        // interval from now.
        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + cPollInterval,
                cPollInterval, poll);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The polling token is set at login, so without it there is no account to poll for.
        if (iCryptApp.getInBackground() && !CryptPreference.getPollingToken().isEmpty()) {
            // Nothing is done while the app is in front.
            CommunicationManager.INSTANCE().resumeServerConnection(false);
        }
    }
}
