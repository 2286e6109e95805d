// Stands in for UserIsTypingNotification of the maker's native client library, which can't be had:
// the push telling someone is typing.
package com.evronex.client;

public class UserIsTypingNotification extends Notification {
    private static final long serialVersionUID = 1L;
    private String conversationId;
    private String userName;

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
