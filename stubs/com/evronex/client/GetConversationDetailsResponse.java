// Stands in for GetConversationDetailsResponse of the maker's native client library, which can't be had:
// the answer to getConversationDetails.
package com.evronex.client;

public class GetConversationDetailsResponse extends Response {
    private static final long serialVersionUID = 1L;
    private ConversationDetails conversation;

    public ConversationDetails getConversation() {
        return conversation;
    }

    public void setConversation(ConversationDetails conversation) {
        this.conversation = conversation;
    }
}
