// Stands in for FinishRegistrationWithPhoneNumberResponse of the maker's native client library, which can't be had:
// the answer to finishRegistrationWithPhoneNumber.
package com.evronex.client;

public class FinishRegistrationWithPhoneNumberResponse extends Response {
    private static final long serialVersionUID = 1L;
    private String authToken;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
