// Stands in for NewAvatarNotification of the maker's native client library, which can't be had:
// the push of a new avatar.
package com.evronex.client;

public class NewAvatarNotification extends Notification {
    private static final long serialVersionUID = 1L;
    private String contactId;
    private String avatarBase64;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getAvatarBase64() {
        return avatarBase64;
    }

    public void setAvatarBase64(String avatarBase64) {
        this.avatarBase64 = avatarBase64;
    }
}
