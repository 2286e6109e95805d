/*
 * Each push resumes the server connection. When no screen of the app is active it also posts a
 * "New message" notification that opens DlgSplashScreen and clears itself when tapped. Every
 * notification uses one fixed id, so a new push replaces the shown one instead of stacking, and
 * dismissNotification cancels that same one.
 */
package com.evronex.icrypt;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;

/**
 * Handles a push: resumes the server connection and, unless a screen of the app is showing, posts
 * the new-message notification that dismissNotification() takes away again.
 */
public class GcmIntentService extends IntentService {
    private static final int cNotificationId = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Resumed on every push, whether a screen is showing or not.
        CommunicationManager.INSTANCE().resumeServerConnection(false);
        if (!iCryptApp.getApplicationActiveStatus()) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for each
            // notification; FLAG_IMMUTABLE keeps its intent from being changed by whoever fires
            // it.
            PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, DlgSplashScreen.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("iCrypt")
                    .setContentText("New message")
                    .setContentIntent(open)
                    .setAutoCancel(true);
            if (CryptPreference.getVibrateStatus()) {
                // The pattern waits 0 ms, then vibrates for 300 ms.
                builder.setVibrate(new long[] { 0, 300 });
            }
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(cNotificationId, builder.build());
        }
    }

    /**
     * Uses the application context so any screen can clear the notification without an instance of
     * this service.
     */
    public static void dismissNotification() {
        ((NotificationManager) iCryptApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(cNotificationId);
    }
}
