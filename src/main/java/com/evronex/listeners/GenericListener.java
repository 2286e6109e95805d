/*
 * Handles generic notifications whose subtype string selects the action: renaming a conversation,
 * changing its avatar, or recording a username change for the current user or a contact. Each
 * branch sets a result text that is logged at the end, and any Exception thrown during handling is
 * caught and logged inside processNotification.
 */
package com.evronex.listeners;

import com.evronex.client.GenericNotification;
import com.evronex.client.Logger;
import com.evronex.client.Notification;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.models.Conversation;

public class GenericListener implements INotificationListener {
    public void processNotification(Notification notification) {
        try {
            if (notification instanceof GenericNotification) {
                GenericNotification notif = (GenericNotification) notification;

                String subtype = notif.getSubtype();

                String result = "ok";

                // The payload is positional: data 0 is the conversation id and data 1 the new name
                // or avatar value.
                if (subtype.contentEquals("updateConversationName")) {
                    Conversation c = Conversation.get(notif.getData(0));
                    if (c != null)
                        c.setConversationNameAndNotify(notif.getData(1));
                    else
                        result = "unrecognized conversation";
                } else if (subtype.contentEquals("updateConversationAvatar")) {
                    Conversation c = Conversation.get(notif.getData(0));
                    if (c != null)
                        c.setAvatarAndNotify(notif.getData(1));
                    else
                        result = "unrecognized conversation";
                } else if (subtype.contentEquals("user_name_changed")) {
                    // An empty data 0 means the change is for the current user, whose canonical
                    // username is kept and paired with the new name in data 1; otherwise data 0
                    // names the contact whose alternate username becomes data 1.
                    if (notif.getData(0).isEmpty()) {
                        CryptPreference.setUsername(CryptPreference.getCanonicalUsername(), notif.getData(1));
                        result = "processed username change for current user";
                    } else {
                        DBManager.INSTANCE().updateContactAltUserName(notif.getData(0), notif.getData(1));
                        result = "processed username change for user '" + notif.getData(0) + "' (to '" + notif.getData(1) + "')";
                    }
                } else {
                    result = "unrecognized subtype '" + subtype + "'";
                }

                Logger.d("ProcessNotification", "Generic notification '" + subtype + "', result '" + result + "'");
            }
        } catch (Exception e) {
            Logger.e("GenericListener", "Exception while processing generic notification");
            Logger.printException(e);
        }
    }
}
