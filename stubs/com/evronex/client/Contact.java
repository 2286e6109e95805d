// Stands in for Contact of the maker's native client library, which can't be had:
// a contact of the server's contact list.
package com.evronex.client;

public class Contact implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String contactId;
    private String customName;
    private String userName;
    private String altUserName;
    private String lastActivity;
    private boolean blocked;
    private String phoneNumber;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAltUserName() {
        return altUserName;
    }

    public void setAltUserName(String altUserName) {
        this.altUserName = altUserName;
    }

    public String getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(String lastActivity) {
        this.lastActivity = lastActivity;
    }

    public boolean getBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
