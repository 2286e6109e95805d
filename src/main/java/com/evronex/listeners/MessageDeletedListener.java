/*
 * Removes a message from its conversation when a message-deleted notification arrives, looking it
 * up by the server message id carried in the notification.
 */
package com.evronex.listeners;

import com.evronex.client.Logger;
import com.evronex.client.MessageDeletedNotification;
import com.evronex.client.Notification;
import com.evronex.models.Conversation;

public class MessageDeletedListener implements INotificationListener {
    public void processNotification(Notification notification) {
        if (notification instanceof MessageDeletedNotification) {
            MessageDeletedNotification notif = (MessageDeletedNotification) notification;
            Logger.e("MessageDeletedListener", "Deleted notification.Message Server ID:"
                    + notif.getMessageId() + ".Time:" + notif.getTimeSent());

            // Deletion goes through the static Conversation API with the raw server id string, not
            // a converted MessageID.
            Conversation.deleteMessage(notif.getMessageId());
        }
    }
}
