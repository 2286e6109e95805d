// Stands in for the common part of the maker's native client library's message status pushes
// (delivered, seen, undecryptable), which can't be had: which message, and which user it concerns.
package com.evronex.client;

public abstract class MessageStatusNotification extends Notification {
    private static final long serialVersionUID = 1L;
    private String messageId;
    private String userName;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
