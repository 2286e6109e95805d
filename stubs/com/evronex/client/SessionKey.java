// Stands in for SessionKey of the maker's native client library, which can't be had:
// an encrypted session key of a message, tagged with the hash of the public key it was made for.
package com.evronex.client;

public class SessionKey implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String keyData;
    private String publicKeyHash;

    public String getKeyData() {
        return keyData;
    }

    public void setKeyData(String keyData) {
        this.keyData = keyData;
    }

    public String getPublicKeyHash() {
        return publicKeyHash;
    }

    public void setPublicKeyHash(String publicKeyHash) {
        this.publicKeyHash = publicKeyHash;
    }
}
