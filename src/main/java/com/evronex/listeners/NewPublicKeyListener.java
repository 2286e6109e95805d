/*
 * Forwards a new-public-key notification to the sync manager so the contact's stored keys are
 * updated, skipping notifications with an empty device id.
 */
package com.evronex.listeners;

import com.evronex.client.Logger;
import com.evronex.client.NewPublicKeyNotification;
import com.evronex.client.Notification;
import com.evronex.common.DatabaseSyncManager;

public class NewPublicKeyListener implements INotificationListener {
    public void processNotification(Notification notification) {
        if (notification instanceof NewPublicKeyNotification) {
            NewPublicKeyNotification notif = (NewPublicKeyNotification) notification;
            Logger.d("NewPublicKeyListener", "new public key. Contact Server ID: " + notif.getDeviceId()
                    + ". Time: " + notif.getTimeSent());
            // getDeviceId must not return null here, since isEmpty is called on it directly; an
            // empty id leaves the notification logged only.
            if (!notif.getDeviceId().isEmpty()) {
                DatabaseSyncManager.INSTANCE().UpdateContactKeys(notif);
            }
        }
    }
}
