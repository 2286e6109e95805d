/*
 * When the user is added to a conversation not yet stored locally, asks the sync manager for that
 * conversation's info; a known conversation needs no action.
 */
package com.evronex.listeners;

import com.evronex.client.Logger;
import com.evronex.client.Notification;
import com.evronex.client.YouWereAddedToConversationNotification;
import com.evronex.common.DatabaseSyncManager;
import com.evronex.models.Conversation;

public class YouWereAddedToConversationListener implements INotificationListener {
    public void processNotification(Notification notification) {
        if (notification instanceof YouWereAddedToConversationNotification) {
            YouWereAddedToConversationNotification n = (YouWereAddedToConversationNotification) notification;
            Logger.e("YouWereAddedToConversationListener", "YouWereAddedToConversationNotification. Time: " + n.getTimeSent());
            // Only the id is taken from the conversation object in the notification; its other
            // contents are not used to build the local record.
            Conversation c = Conversation.get(n.getConversation().getConversationId());
            if (c == null) {
                DatabaseSyncManager.INSTANCE().requestConversationInfo(n.getConversation().getConversationId());
            }
        }
    }
}
