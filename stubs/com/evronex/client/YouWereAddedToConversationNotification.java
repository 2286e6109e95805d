// Stands in for YouWereAddedToConversationNotification of the maker's native client library, which can't be had:
// the push telling the user was added to a conversation.
package com.evronex.client;

public class YouWereAddedToConversationNotification extends Notification {
    private static final long serialVersionUID = 1L;
    private ConversationDetails conversation;

    public ConversationDetails getConversation() {
        return conversation;
    }

    public void setConversation(ConversationDetails conversation) {
        this.conversation = conversation;
    }
}
