// Stands in for NewContactNotification of the maker's native client library, which can't be had:
// the push of a new contact.
package com.evronex.client;

public class NewContactNotification extends Notification {
    private static final long serialVersionUID = 1L;
    private String id;
    private String username;
    private String altUsername;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAltUsername() {
        return altUsername;
    }

    public void setAltUsername(String altUsername) {
        this.altUsername = altUsername;
    }
}
