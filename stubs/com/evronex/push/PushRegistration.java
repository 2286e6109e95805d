// Stands in for the cloud push service's device registration (Google Cloud Messaging), which can't
// be had here: it hands this install a new registration token, as the service would. Nothing is
// pushed to it; the app stays in touch through its server connection.
package com.evronex.push;

import android.content.Context;

import java.util.UUID;

public class PushRegistration {
    public static String register(Context context) {
        // The token is made on the device and needs no network, whereas a real Google Cloud
        // Messaging registration id comes from Google's servers.
        return context.getPackageName() + ":" + UUID.randomUUID().toString();
    }
}
