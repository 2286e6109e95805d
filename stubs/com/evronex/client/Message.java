// Stands in for Message of the maker's native client library, which can't be had: an encrypted message
// as the server delivers it (content and attachments encrypted under one session key, that key
// encrypted for each recipient device).
package com.evronex.client;

public class Message implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String messageId;
    private String conversationId;
    private String senderUsername;
    private String timeSent;
    private String selfDestructTime;
    private int selfDestructLifespan;
    private String content;
    private SessionKey[] keys;
    private Attachment[] attachments;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getSenderUsername() {
        return senderUsername;
    }

    public void setSenderUsername(String senderUsername) {
        this.senderUsername = senderUsername;
    }

    public String getTimeSent() {
        return timeSent;
    }

    public void setTimeSent(String timeSent) {
        this.timeSent = timeSent;
    }

    public String getSelfDestructTime() {
        return selfDestructTime;
    }

    public void setSelfDestructTime(String selfDestructTime) {
        this.selfDestructTime = selfDestructTime;
    }

    public int getSelfDestructLifespan() {
        return selfDestructLifespan;
    }

    public void setSelfDestructLifespan(int selfDestructLifespan) {
        this.selfDestructLifespan = selfDestructLifespan;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public SessionKey[] getKeys() {
        return keys;
    }

    public void setKeys(SessionKey[] keys) {
        this.keys = keys;
    }

    public Attachment[] getAttachments() {
        return attachments;
    }

    public void setAttachments(Attachment[] attachments) {
        this.attachments = attachments;
    }
}
