// Stands in for MessageUndecryptableNotification of the maker's native client library, which can't be had:
// the push telling a sent message could not be decrypted.
package com.evronex.client;

public class MessageUndecryptableNotification extends MessageStatusNotification {
    private static final long serialVersionUID = 1L;
}
