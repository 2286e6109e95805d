/*
 * A broadcast receiver that, on any intent it receives, logs it and asks iCryptApp to register
 * again with Google Cloud Messaging.
 */
package com.evronex.icrypt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evronex.client.Logger;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("UpdateReceiver","Program has been updated, reregistering for GCM");
        iCryptApp.reregisterWithGoogleCloudMessaging();
    }
};
