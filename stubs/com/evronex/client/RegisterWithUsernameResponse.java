// Stands in for RegisterWithUsernameResponse of the maker's native client library, which can't be had:
// the answer to registerWithUsername, which carries the new account's auth token as a login's answer does.
package com.evronex.client;

public class RegisterWithUsernameResponse extends LoginWithUsernameResponse {
    private static final long serialVersionUID = 1L;
}
