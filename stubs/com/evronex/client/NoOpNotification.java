// Stands in for NoOpNotification of the maker's native client library, which can't be had:
// the push that carries nothing.
package com.evronex.client;

public class NoOpNotification extends Notification {
    private static final long serialVersionUID = 1L;
}
