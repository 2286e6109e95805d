// Stands in for LoginViaAuthTokenResponse of the maker's native client library, which can't be had:
// the answer to loginViaAuthToken.
package com.evronex.client;

public class LoginViaAuthTokenResponse extends Response {
    private static final long serialVersionUID = 1L;
    private String userId;
    private String deviceId;
    private String pollingToken;
    private com.evronex.icrypt.SubscriptionType subscriptionType;
    private java.util.Date purchaseDate;
    private java.util.Date expirationDate;
    private String username;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPollingToken() {
        return pollingToken;
    }

    public void setPollingToken(String pollingToken) {
        this.pollingToken = pollingToken;
    }

    public com.evronex.icrypt.SubscriptionType getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(com.evronex.icrypt.SubscriptionType subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public java.util.Date getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(java.util.Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public java.util.Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(java.util.Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
