// Stands in for RedownloadMessagesForCurrentDeviceResponse of the maker's native client library, which can't be had:
// the answer to redownloadMessagesForCurrentDevice.
package com.evronex.client;

public class RedownloadMessagesForCurrentDeviceResponse extends Response {
    private static final long serialVersionUID = 1L;
    private Message[] messages;

    public Message[] getMessages() {
        return messages;
    }

    public void setMessages(Message[] messages) {
        this.messages = messages;
    }
}
