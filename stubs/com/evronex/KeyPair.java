// Stands in for KeyPair of the maker's native crypto library, which can't be had: an RSA key pair,
// public key X.509 DER, private key PKCS#8 DER.
package com.evronex;

public class KeyPair {
    private byte[] privateKey;
    private byte[] publicKey;

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }
}
