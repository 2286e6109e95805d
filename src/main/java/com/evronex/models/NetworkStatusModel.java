package com.evronex.models;

/**
 * What InternetConnectionReceiver publishes: "connected" or "disconnected".
 */
public class NetworkStatusModel {
    /**
     * Null until setStatus is called.
     */
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
