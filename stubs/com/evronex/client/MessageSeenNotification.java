// Stands in for MessageSeenNotification of the maker's native client library, which can't be had:
// the push telling a sent message was seen.
package com.evronex.client;

public class MessageSeenNotification extends MessageStatusNotification {
    private static final long serialVersionUID = 1L;
}
