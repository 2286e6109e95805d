// Stands in for PublicKey of the maker's native client library, which can't be had:
// a public key of one device of a user.
package com.evronex.client;

public class PublicKey implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String keyData;
    private String deviceId;
    private String deviceName;

    public String getKeyData() {
        return keyData;
    }

    public void setKeyData(String keyData) {
        this.keyData = keyData;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
