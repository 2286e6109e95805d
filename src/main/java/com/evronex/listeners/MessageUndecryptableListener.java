package com.evronex.listeners;

import com.evronex.client.Logger;
import com.evronex.client.MessageUndecryptableNotification;
import com.evronex.client.Notification;
import com.evronex.models.Conversation;
import com.evronex.models.Message;
import com.evronex.models.MessageID;

/**
 * Marks a message Undecryptable unless it is already read.
 */
public class MessageUndecryptableListener implements INotificationListener {
    public void processNotification(Notification notification) {
        if (notification instanceof MessageUndecryptableNotification) {
            MessageUndecryptableNotification seen = (MessageUndecryptableNotification)notification;
            Logger.d("MessageUndecryptableListener", "undecryptable notification. Message Server ID:"
                    + seen.getMessageId() + ". Contact User name: "
                    + seen.getUserName() + ". Time: " + seen.getTimeSent());
            String messageID = seen.getMessageId();
            MessageID id = MessageID.fromServerID(seen.getMessageId());
            // Checked by raw server id so a message already shown as Read keeps that status.
            if (!Conversation.isMessageRead(messageID))
                Conversation.updateMessageStatus(id, Message.MessageStatus.Undecryptable);
        }
    }
}
