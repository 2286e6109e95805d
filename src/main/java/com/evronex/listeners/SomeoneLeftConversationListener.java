/*
 * Updates a local conversation when someone leaves it; notifications for unknown conversations are
 * ignored.
 */
package com.evronex.listeners;

import com.evronex.client.Logger;
import com.evronex.client.Notification;
import com.evronex.client.SomeoneLeftConversationNotification;
import com.evronex.models.Conversation;

public class SomeoneLeftConversationListener implements INotificationListener {
    public void processNotification(Notification notification) {
        if (notification instanceof SomeoneLeftConversationNotification) {
            SomeoneLeftConversationNotification n = (SomeoneLeftConversationNotification)notification;
            Logger.d("SomeoneLeftConversationListener", "SomeoneLeftConversationNotification. Time: " + n.getTimeSent());
            Conversation c = Conversation.get(n.getConversationId());
            if (c != null) {
                // A null username is handled as the whole conversation going away: a private one
                // is hidden and any other is deleted. A non-null username only removes that
                // participant.
                if (n.getUsername() == null) {
                    if (c.getIsPrivate())
                    {
                        // private conversations are hidden instead of deleted
                        c.setIsHidden(true);
                    } else {
                        c.delete();
                    }
                } else {
                    c.removeParticipant(n.getUsername());
                }
            }
        }
    }
}
