// Stands in for MessageDeliveredNotification of the maker's native client library, which can't be had:
// the push telling a sent message was delivered.
package com.evronex.client;

public class MessageDeliveredNotification extends MessageStatusNotification {
    private static final long serialVersionUID = 1L;
}
