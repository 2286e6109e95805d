// Stands in for NativeCrashManager of the maker's native client library, which can't be had. It sent
// native crash dumps; this replacement has no native code and makes none, so there is nothing to send.
package com.evronex.client;

import android.app.Activity;

public class NativeCrashManager {
    public static void handleDumpFiles(Activity activity, String identifier) {
    }
}
