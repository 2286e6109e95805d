// Stands in for RemoveAllMessagesFromUserNotification of the maker's native client library, which can't be had:
// the push telling to remove a user's messages.
package com.evronex.client;

public class RemoveAllMessagesFromUserNotification extends Notification {
    private static final long serialVersionUID = 1L;
    private String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
