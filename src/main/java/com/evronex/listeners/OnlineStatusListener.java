/*
 * Records a contact's last activity time from an online-status notification and then tells every
 * conversation listener to refresh; exceptions are caught and logged.
 */
package com.evronex.listeners;

import com.evronex.client.Logger;
import com.evronex.client.Notification;
import com.evronex.client.OnlineStatusNotification;
import com.evronex.common.DBManager;

public class OnlineStatusListener implements INotificationListener {
    public void processNotification(Notification notification) {
        try {
            if (notification instanceof OnlineStatusNotification) {
                OnlineStatusNotification notif = (OnlineStatusNotification) notification;
                String contactServerId = notif.getContactId();
                // Only contacts already in the database get updated; unknown ids are skipped
                // rather than inserted.
                if (DBManager.INSTANCE().existsContactByServerId(contactServerId))
                    DBManager.INSTANCE().updateContactLastActivity(contactServerId, notif.getLastUserActivity());
                // Listeners are notified even when the contact was unknown, and they receive null
                // rather than a particular conversation id.
                ConversationChange.conversationUpdated(null);

                Logger.d("ProcessNotification", "Online Status of contact " + notif.getContactId() + ": " + String.valueOf(notif.isOnline()));
            }
        } catch (Exception e) {
            Logger.printException(e);
            Logger.e("OnlineStatusListener", "Processing online status notification error");
            Logger.printException(e);
        }
    }
}
