// Stands in for OnlineStatusNotification of the maker's native client library, which can't be had:
// the push of a contact's online status.
package com.evronex.client;

public class OnlineStatusNotification extends Notification {
    private static final long serialVersionUID = 1L;
    private String contactId;
    private String lastUserActivity;
    private boolean online;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getLastUserActivity() {
        return lastUserActivity;
    }

    public void setLastUserActivity(String lastUserActivity) {
        this.lastUserActivity = lastUserActivity;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
