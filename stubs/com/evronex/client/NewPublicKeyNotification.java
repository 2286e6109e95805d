// Stands in for NewPublicKeyNotification of the maker's native client library, which can't be had:
// the push of a new device public key.
package com.evronex.client;

public class NewPublicKeyNotification extends Notification {
    private static final long serialVersionUID = 1L;
    private String deviceId;
    private String publicKeyBase64;
    private String username;
    private String deviceName;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPublicKeyBase64() {
        return publicKeyBase64;
    }

    public void setPublicKeyBase64(String publicKeyBase64) {
        this.publicKeyBase64 = publicKeyBase64;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
