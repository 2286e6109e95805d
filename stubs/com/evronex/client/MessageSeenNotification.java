// Stands in for MessageSeenNotification of the maker's native client library, which can't be had:
// the push telling a sent message was seen.
package com.evronex.client;

public class MessageSeenNotification extends Notification {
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
