// Stands in for YourMessage of the maker's native client library, which can't be had:
// a message of the user sent from another of the user's devices.
package com.evronex.client;

public class YourMessage extends Message {
    private static final long serialVersionUID = 1L;
}
