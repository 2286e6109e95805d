// Stands in for LoginWithUsernameResponse of the maker's native client library, which can't be had:
// the answer to loginWithUsername.
package com.evronex.client;

public class LoginWithUsernameResponse extends Response {
    private static final long serialVersionUID = 1L;
    private String authToken;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
