// Stands in for NewMessage of the maker's native client library, which can't be had:
// a live incoming message from another user.
package com.evronex.client;

public class NewMessage extends Message {
    private static final long serialVersionUID = 1L;
}
