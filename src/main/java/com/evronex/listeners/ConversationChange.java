/*
 * Broadcasts conversation, message and typing events to a static set of registered listeners,
 * running each delivery on the UI thread of the current activity. Callers register with add and
 * unregister with remove; the set is a HashSet, so a listener added twice is still called once per
 * event. Typing events for a conversation not yet known locally are not delivered; instead the
 * conversation's details are requested from the sync manager.
 */
package com.evronex.listeners;

import com.evronex.client.Logger;
import com.evronex.common.DatabaseSyncManager;
import com.evronex.icrypt.iCryptApp;
import com.evronex.models.Conversation;

import java.util.HashSet;
import java.util.Set;

public class ConversationChange {
    public static interface Listener {
        public void onConversationUpdated(String conversationId);
        public void onMessageAddedOrUpdated(String serverMessageId);
        public void onUserIsTyping(String username, String conversationId);
    }

    private static Set<Listener> mListeners = new HashSet<>();

    public static void add(Listener n) {
        mListeners.add(n);
    }

    public static void remove(Listener n) {
        mListeners.remove(n);
    }

    public static void conversationUpdated(final String conversationId) {
        iCryptApp.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Times the whole fan-out to all listeners and logs the duration in milliseconds
                // under the performance tag.
                long start = System.currentTimeMillis();
                for (Listener i : mListeners)
                    i.onConversationUpdated(conversationId);
                long duration = System.currentTimeMillis() - start;
                Logger.i("performance", "conversationUpdated notification took " + duration + " milliseconds");
            }
        });
    }

    public static void messageAddedOrUpdated(final String messageServerId) {
        iCryptApp.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Listener i : mListeners)
                    i.onMessageAddedOrUpdated(messageServerId);
            }
        });
    }

    public static void userIsTyping(final String username, final String conversationId) {
        Conversation c = Conversation.get(conversationId);
        // No local conversation: its info is fetched rather than notifying listeners about an
        // unknown id, and this typing event itself is dropped.
        if (c == null) {
            DatabaseSyncManager.INSTANCE().requestConversationInfo(conversationId);
        } else {
            iCryptApp.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (Listener i : mListeners)
                        i.onUserIsTyping(username, conversationId);
                }
            });
        }
    }
}
