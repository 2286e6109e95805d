// Stands in for SelfDestructSetNotification of the maker's native client library, which can't be had:
// the push of a message's self-destruct time.
package com.evronex.client;

public class SelfDestructSetNotification extends Notification {
    private static final long serialVersionUID = 1L;
    private String messageIdentifier;
    private String selfDestructTime;

    public String getMessageIdentifier() {
        return messageIdentifier;
    }

    public void setMessageIdentifier(String messageIdentifier) {
        this.messageIdentifier = messageIdentifier;
    }

    public String getSelfDestructTime() {
        return selfDestructTime;
    }

    public void setSelfDestructTime(String selfDestructTime) {
        this.selfDestructTime = selfDestructTime;
    }
}
