/*
 * On a wipe-this-device notification, logs it and hands control to iCryptApp.securityTokenRevoked;
 * nothing here deletes data directly.
 */
package com.evronex.listeners;

import com.evronex.client.Logger;
import com.evronex.client.Notification;
import com.evronex.client.WipeThisDeviceNotification;
import com.evronex.icrypt.iCryptApp;

public class WipeThisDeviceListener implements INotificationListener {
    public void processNotification(Notification notification) {
        if (notification instanceof WipeThisDeviceNotification) {
            WipeThisDeviceNotification n = (WipeThisDeviceNotification)notification;
            Logger.d("WipeThisDeviceListener", "WipeThisDeviceNotification. Time: " + n.getTimeSent());
            iCryptApp.securityTokenRevoked();
        }
    }
}
