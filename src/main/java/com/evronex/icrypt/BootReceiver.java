/*
 * On a boot broadcast, registers again with Google Cloud Messaging and schedules the server
 * polling service for the given context.
 */
package com.evronex.icrypt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evronex.client.Logger;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("BootReceiver", "Device has been rebooted, reregistering for GCM");
        iCryptApp.reregisterWithGoogleCloudMessaging();
        PollServerService.schedule(context);
    }
}
