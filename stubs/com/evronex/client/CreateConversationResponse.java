// Stands in for CreateConversationResponse of the maker's native client library, which can't be had:
// the answer to createConversation.
package com.evronex.client;

public class CreateConversationResponse extends Response {
    private static final long serialVersionUID = 1L;
    private String conversationId;

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }
}
