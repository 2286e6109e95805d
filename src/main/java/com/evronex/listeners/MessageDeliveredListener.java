/*
 * Marks a message as Delivered when the server reports delivery: the server message id is turned
 * into a MessageID and the status change goes through Conversation.
 */
package com.evronex.listeners;

import com.evronex.client.Logger;
import com.evronex.client.MessageDeliveredNotification;
import com.evronex.client.Notification;
import com.evronex.models.Conversation;
import com.evronex.models.Message;
import com.evronex.models.MessageID;

public class MessageDeliveredListener implements INotificationListener {
    public void processNotification(Notification notification) {
        if (notification instanceof MessageDeliveredNotification) {
            MessageDeliveredNotification notif = (MessageDeliveredNotification) notification;
            Logger.e("MessageDeliveredListener", "Delivered notification. Message Server ID:"
                    + notif.getMessageId() + ". Contact User Name:"
                    + notif.getUserName() + ".Time:" + notif.getTimeSent());
            // Status updates take a MessageID, so the raw server id string is converted first; the
            // seen and undecryptable handlers follow the same pattern.
            MessageID id = MessageID.fromServerID(notif.getMessageId());
            Conversation.updateMessageStatus(id, Message.MessageStatus.Delivered);
        }
    }
}
