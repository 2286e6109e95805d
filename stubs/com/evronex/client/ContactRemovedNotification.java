// Stands in for ContactRemovedNotification of the maker's native client library, which can't be had:
// the push telling a contact was removed.
package com.evronex.client;

public class ContactRemovedNotification extends Notification {
    private static final long serialVersionUID = 1L;
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
