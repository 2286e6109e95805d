package com.evronex.models;

/**
 * What iCryptApp.getObservable() publishes about the server connection: "connect" or "onstop".
 */
public class ClientModel {
    /**
     * Null until setStatus is called; iCryptApp sets it before publishing.
     */
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
