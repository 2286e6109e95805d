/*
 * Passes a typing notification's user name and conversation id to ConversationChange, which
 * notifies UI listeners or, for an unknown conversation, requests its info instead.
 */
package com.evronex.listeners;

import com.evronex.client.Logger;
import com.evronex.client.Notification;
import com.evronex.client.UserIsTypingNotification;

public class UserIsTypingListener implements INotificationListener {
    public void processNotification(Notification notification) {
        if (notification instanceof UserIsTypingNotification) {
            UserIsTypingNotification notif = (UserIsTypingNotification) notification;
            Logger.d("UserIsTypingListener", "User is typing notif. Conversation ID:"
                    + notif.getConversationId() + ". Contact User Name:"
                    + notif.getUserName() + ".Time:" + notif.getTimeSent());

            // No lookup is done here; the conversation check happens inside
            // ConversationChange.userIsTyping.
            ConversationChange.userIsTyping(notif.getUserName(), notif.getConversationId());
        }
    }
}
