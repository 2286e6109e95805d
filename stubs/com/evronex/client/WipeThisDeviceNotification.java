// Stands in for WipeThisDeviceNotification of the maker's native client library, which can't be had:
// the push telling this device to wipe itself.
package com.evronex.client;

public class WipeThisDeviceNotification extends Notification {
    private static final long serialVersionUID = 1L;
}
