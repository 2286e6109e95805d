// Stands in for GetUserAvatarResponse of the maker's native client library, which can't be had:
// the answer to getUserAvatar.
package com.evronex.client;

public class GetUserAvatarResponse extends Response {
    private static final long serialVersionUID = 1L;
    private String avatarBase64;

    public String getAvatarBase64() {
        return avatarBase64;
    }

    public void setAvatarBase64(String avatarBase64) {
        this.avatarBase64 = avatarBase64;
    }
}
