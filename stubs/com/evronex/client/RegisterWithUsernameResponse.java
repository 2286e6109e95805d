// Stands in for RegisterWithUsernameResponse of the maker's native client library, which can't be had:
// the answer to registerWithUsername.
package com.evronex.client;

public class RegisterWithUsernameResponse extends Response {
    private static final long serialVersionUID = 1L;
    private String authToken;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
