// Stands in for Notification of the maker's native client library, which can't be had: something the
// server pushes; the subclasses carry what it tells.
package com.evronex.client;

public class Notification implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String timeSent;

    public String getTimeSent() {
        return timeSent;
    }

    public void setTimeSent(String timeSent) {
        this.timeSent = timeSent;
    }
}
