// Stands in for MessageDeletedNotification of the maker's native client library, which can't be had:
// the push telling a message was deleted.
package com.evronex.client;

public class MessageDeletedNotification extends Notification {
    private static final long serialVersionUID = 1L;
    private String messageId;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
