// Stands in for ReadMessage of the maker's native client library, which can't be had:
// an incoming message that is already read.
package com.evronex.client;

public class ReadMessage extends Message {
    private static final long serialVersionUID = 1L;
}
