// Stands in for SendMessageResponse of the maker's native client library, which can't be had:
// the answer to sendMessage.
package com.evronex.client;

public class SendMessageResponse extends Response {
    private static final long serialVersionUID = 1L;
    private String messageId;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
