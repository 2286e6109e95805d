// Stands in for EnvelopeMessage of the maker's native crypto library, which can't be had: the keys and
// data going into NativeEnvelope.encrypt and coming out of it.
package com.evronex;

public class EnvelopeMessage {
    private byte[][] keys;
    private byte[][] data;

    public byte[][] getKeys() {
        return keys;
    }

    public void setKeys(byte[][] keys) {
        this.keys = keys;
    }

    public byte[][] getData() {
        return data;
    }

    public void setData(byte[][] data) {
        this.data = data;
    }
}
