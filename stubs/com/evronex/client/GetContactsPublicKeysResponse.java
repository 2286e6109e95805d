// Stands in for GetContactsPublicKeysResponse of the maker's native client library, which can't be had:
// the answer to getContactPublicKeys.
package com.evronex.client;

public class GetContactsPublicKeysResponse extends Response {
    private static final long serialVersionUID = 1L;
    private PublicKey[] keys;

    public PublicKey[] getKeys() {
        return keys;
    }

    public void setKeys(PublicKey[] keys) {
        this.keys = keys;
    }
}
