/*
 * Accepts a notification of any type and only logs its send time.
 */
package com.evronex.listeners;

import com.evronex.client.Logger;
import com.evronex.client.Notification;

public class NoOpListener implements INotificationListener {
    public void processNotification(Notification notification) {
        Logger.d("NoOpListener", "NoOpNotification. Time: " + notification.getTimeSent());
    }
}
