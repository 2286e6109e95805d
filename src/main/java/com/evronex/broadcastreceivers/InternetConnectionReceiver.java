/*
 * On each connectivity broadcast it checks the active network and hands a NetworkStatusModel
 * holding "connected" or "disconnected" to every observer of one static Observable.
 */
package com.evronex.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evronex.models.NetworkStatusModel;

import java.util.Observable;

/**
 * Tells the screens observing getObservable() when the device goes on or off line.
 */
public class InternetConnectionReceiver extends BroadcastReceiver {
    private static final Observable observable = new Observable() {
        // java.util.Observable only notifies after setChanged, so this override sets it on each
        // call; every broadcast reaches the observers, even when the status has not changed.
        @Override
        public void notifyObservers(Object model) {
            setChanged();
            super.notifyObservers(model);
        }
    };

    public static Observable getObservable() {
        return observable;
    }

    public static boolean checkInternetConnection(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network getActiveNetworkInfo returns null, which counts as disconnected.
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkStatusModel model = new NetworkStatusModel();
        model.setStatus(checkInternetConnection(context) ? "connected" : "disconnected");
        observable.notifyObservers(model);
    }
}
