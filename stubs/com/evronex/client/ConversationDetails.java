// Stands in for the conversation type of the maker's native client library (its name is not known), which can't be had:
// the conversation details the server sends.
package com.evronex.client;

public class ConversationDetails implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String[] usernames;
    private String conversationId;
    private boolean isPrivate;
    private String ownerUsername;

    public String[] getUsernames() {
        return usernames;
    }

    public void setUsernames(String[] usernames) {
        this.usernames = usernames;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public boolean getIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public void setOwnerUsername(String ownerUsername) {
        this.ownerUsername = ownerUsername;
    }
}
