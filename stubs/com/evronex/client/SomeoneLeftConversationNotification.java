// Stands in for SomeoneLeftConversationNotification of the maker's native client library, which can't be had:
// the push telling someone left a conversation.
package com.evronex.client;

public class SomeoneLeftConversationNotification extends Notification {
    private static final long serialVersionUID = 1L;
    private String conversationId;
    private String username;

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
