/*
 * Single callback that hands one notification to a handler.
 */
package com.evronex.listeners;

import com.evronex.client.Notification;

public interface INotificationListener {
    void processNotification(Notification notification);
}
