// Stands in for AddContactByUsernameResponse of the maker's native client library, which can't be had:
// the answer to addContactByUsername.
package com.evronex.client;

public class AddContactByUsernameResponse extends Response {
    private static final long serialVersionUID = 1L;
    private String contactId;
    private String canonicalUsername;
    private String displayUsername;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getCanonicalUsername() {
        return canonicalUsername;
    }

    public void setCanonicalUsername(String canonicalUsername) {
        this.canonicalUsername = canonicalUsername;
    }

    public String getDisplayUsername() {
        return displayUsername;
    }

    public void setDisplayUsername(String displayUsername) {
        this.displayUsername = displayUsername;
    }
}
