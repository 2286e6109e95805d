/*
 * Reacts to a contact-removed notification by logging it and deleting the contact with the
 * notification's id from the database; other notification types are ignored.
 */
package com.evronex.listeners;

import com.evronex.client.ContactRemovedNotification;
import com.evronex.client.Logger;
import com.evronex.client.Notification;
import com.evronex.common.DBManager;

public class ContactRemovedListener implements INotificationListener {
    public void processNotification(Notification notification) {
        if (notification instanceof ContactRemovedNotification) {
            ContactRemovedNotification n = (ContactRemovedNotification)notification;
            Logger.d("ContactRemovedListener", "NewContactNotification. Time: " + n.getTimeSent());

            DBManager.INSTANCE().removeContact(n.getId());
        }
    }
}
