/*
 * Deletes stored messages from one user when the server asks for it, passing the user name and the
 * notification's send time to the database layer.
 */
package com.evronex.listeners;

import com.evronex.client.Logger;
import com.evronex.client.Notification;
import com.evronex.client.RemoveAllMessagesFromUserNotification;
import com.evronex.common.DBManager;

public class RemoveAllMessagesFromUserListener implements INotificationListener {
    public void processNotification(Notification notification) {
        if (notification instanceof RemoveAllMessagesFromUserNotification) {
            RemoveAllMessagesFromUserNotification notif = (RemoveAllMessagesFromUserNotification)notification;
            Logger.d("RemoveAllMessagesFromUserListener", "RemoveAllMessagesFromUserNotification, user '"
                    + notif.getUserName() + "'. Time:" + notif.getTimeSent());

            // Both values come straight from the notification; nothing is checked here before the
            // database call.
            DBManager.INSTANCE().removeAllMessagesFromUser(notif.getUserName(), notif.getTimeSent());
        }
    }
}
