// Stands in for DoesUserExistResponse of the maker's native client library, which can't be had:
// the answer to doesUserExist.
package com.evronex.client;

public class DoesUserExistResponse extends Response {
    private static final long serialVersionUID = 1L;
    private boolean shareOnlineStatus;
    private boolean sendReadStatus;
    private boolean sendDeliveredStatus;

    public boolean getShareOnlineStatus() {
        return shareOnlineStatus;
    }

    public void setShareOnlineStatus(boolean shareOnlineStatus) {
        this.shareOnlineStatus = shareOnlineStatus;
    }

    public boolean getSendReadStatus() {
        return sendReadStatus;
    }

    public void setSendReadStatus(boolean sendReadStatus) {
        this.sendReadStatus = sendReadStatus;
    }

    public boolean getSendDeliveredStatus() {
        return sendDeliveredStatus;
    }

    public void setSendDeliveredStatus(boolean sendDeliveredStatus) {
        this.sendDeliveredStatus = sendDeliveredStatus;
    }
}
