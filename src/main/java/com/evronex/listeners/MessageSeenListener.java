/*
 * Marks a message as Read when a seen notification arrives, converting the server message id into
 * a MessageID before updating its status through Conversation.
 */
package com.evronex.listeners;

import com.evronex.client.Logger;
import com.evronex.client.MessageSeenNotification;
import com.evronex.client.Notification;
import com.evronex.models.Conversation;
import com.evronex.models.Message;
import com.evronex.models.MessageID;

public class MessageSeenListener implements INotificationListener {
    public void processNotification(Notification notification) {
        if (notification instanceof MessageSeenNotification) {
            MessageSeenNotification seen = (MessageSeenNotification)notification;
            Logger.d("MessageSeenListener", "seen notification. Message Server ID:"
                    + seen.getMessageId() + ". Contact User name:"
                    + seen.getUserName() + ".Time:" + seen.getTimeSent());
            // The notification's user name is only logged; the update is keyed on the message id
            // alone.
            MessageID id = MessageID.fromServerID(seen.getMessageId());
            Conversation.updateMessageStatus(id, Message.MessageStatus.Read);
        }
    }
}
