/*
 * Flags a message as Undecryptable when an undecryptable notification arrives, unless the message
 * is already recorded as read.
 */
package com.evronex.listeners;

import com.evronex.client.Logger;
import com.evronex.client.MessageUndecryptableNotification;
import com.evronex.client.Notification;
import com.evronex.models.Conversation;
import com.evronex.models.Message;
import com.evronex.models.MessageID;

public class MessageUndecryptableListener implements INotificationListener {
    public void processNotification(Notification notification) {
        if (notification instanceof MessageUndecryptableNotification) {
            MessageUndecryptableNotification notif = (MessageUndecryptableNotification)notification;
            Logger.d("MessageUndecryptableListener", "undecryptable notification. Message Server ID:"
                    + notif.getMessageId() + ". Contact User name: "
                    + notif.getUserName() + ". Time: " + notif.getTimeSent());
            String messageID = notif.getMessageId();
            MessageID id = MessageID.fromServerID(notif.getMessageId());
            // A message already read keeps its Read status, so a late undecryptable report cannot
            // overwrite it; the read check takes the raw id string while the update takes the
            // converted MessageID.
            if (!Conversation.isMessageRead(messageID))
                Conversation.updateMessageStatus(id, Message.MessageStatus.Undecryptable);
        }
    }
}
