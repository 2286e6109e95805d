// Stands in for GetContactDetailsResponse of the maker's native client library, which can't be had:
// the answer to getContactDetails.
package com.evronex.client;

public class GetContactDetailsResponse extends Response {
    private static final long serialVersionUID = 1L;
    private String userName;
    private String avatarBase64;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAvatarBase64() {
        return avatarBase64;
    }

    public void setAvatarBase64(String avatarBase64) {
        this.avatarBase64 = avatarBase64;
    }
}
