/*
 * Applies a self-destruct time from the server to a message, identified by converting its server
 * id into a MessageID; any exception during handling is caught and logged.
 */
package com.evronex.listeners;

import com.evronex.client.Logger;
import com.evronex.client.Notification;
import com.evronex.client.SelfDestructSetNotification;
import com.evronex.models.Conversation;
import com.evronex.models.MessageID;

public class SelfDestructSetListener implements INotificationListener {
    public void processNotification(Notification notification) {
        try {
            if (notification instanceof SelfDestructSetNotification) {
                SelfDestructSetNotification n = (SelfDestructSetNotification) notification;
                // The server's time is canonical: it replaces a countdown started locally.
                Conversation.setSelfDestruct(MessageID.fromServerID(n.getMessageIdentifier()), n.getSelfDestructTime(), true);
                // Logged only after the update returns; a failure jumps to the catch block and
                // skips this line.
                Logger.d("ProcessNotification", "SelfDestructSet of message " + n.getMessageIdentifier() + ": " + n.getSelfDestructTime());
            }
        } catch (Exception e) {
            Logger.e("SelfDestructSetListener", "Processing SelfDestructSet notification error");
            Logger.printException(e);
        }
    }
}
