// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (not
// served). The stand-in maps (com.google.android.gms.maps) need no Play services app, so they are
// always available and there is no error to resolve.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, unlike the real check.
        return ConnectionResult.SUCCESS;
    }

    /** No error is ever reported, so there is no dialog to show. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
