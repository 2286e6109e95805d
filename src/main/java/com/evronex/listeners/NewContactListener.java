/*
 * Stores a newly reported contact in the database from the notification's id, username and
 * alternate username.
 */
package com.evronex.listeners;

import com.evronex.client.Logger;
import com.evronex.client.NewContactNotification;
import com.evronex.client.Notification;
import com.evronex.common.DBManager;

public class NewContactListener implements INotificationListener {
    public void processNotification(Notification notification) {
        if (notification instanceof NewContactNotification) {
            NewContactNotification n = (NewContactNotification)notification;
            Logger.d("NewContactListener", "NewContactNotification. Time: " + n.getTimeSent());

            // The username is passed twice, for two separate insertContact parameters, alongside
            // the alternate username.
            DBManager.INSTANCE().insertContact(n.getId(), n.getUsername(), n.getUsername(), n.getAltUsername(), "", false);
        }
    }
}
