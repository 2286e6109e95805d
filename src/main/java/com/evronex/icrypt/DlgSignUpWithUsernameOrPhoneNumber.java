/*
 * Entry screen of sign-up that offers pairing by phone number or by username. onCreate first
 * registers a local broadcast receiver so another screen can close it, and flags messages for
 * reload. If iCryptApp reports the phone-number option removed, it goes straight to username
 * sign-up and finishes without building the layout. Otherwise it binds the two buttons and then
 * either registers with Google Cloud Messaging when online or shows an error popup. While resumed
 * it observes the connection and app observables, but update ignores their notifications.
 */
package com.evronex.icrypt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

import com.evronex.broadcastreceivers.InternetConnectionReceiver;
import com.evronex.common.CryptPreference;
import com.evronex.common.ErrorPopUp;
import com.evronex.common.ProgressDialogPrompt;

import java.util.Observable;
import java.util.Observer;

/**
 * Select Sign up with username or phone number
 */

public class DlgSignUpWithUsernameOrPhoneNumber extends iCryptActivity implements
        View.OnClickListener, Observer {

    Button btn_phone_no_pair, btn_username_pair;
    ProgressDialogPrompt promet;
    private BroadcastReceiver mReceiver;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerAndReceiveBroadcast();
        // The reload flag is set before the redirect check, so it holds on both paths.
        CryptPreference.setReloadMessagesStatus(true);
        //check if the phone number registration has been removed
        boolean hasRemovedPhoneNumber = iCryptApp.removePhoneNumberRegistration();
       // The receiver is already registered at this point; finishing still leads to onDestroy,
       // which unregisters it.
       if(hasRemovedPhoneNumber){
            Intent i = new Intent(DlgSignUpWithUsernameOrPhoneNumber.this,
                    DlgUsernameSignUpScreen.class);
            startActivity(i);
            finish();
            // Returning here skips setContentView, so the buttons and promet stay null on this
            // path.
            return;
        }
        setContentView(R.layout.dlg_sign_up_with_username_or_phone_number);
        setScreenViews();
        promet = new ProgressDialogPrompt();
        // Registration is tried only when a connection exists; offline, the user sees the message
        // and can still choose an option.
        if (InternetConnectionReceiver.checkInternetConnection(DlgSignUpWithUsernameOrPhoneNumber.this)) {
            iCryptApp.registerWithGoogleCloudMessagingIfNeeded();
        } else {
            ErrorPopUp.errorPromet(DlgSignUpWithUsernameOrPhoneNumber.this, getResources().getString(R.string.internet_connection_message));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the observers added in onResume, so the observables hold no reference to this
        // activity while it is in the background; java.util.Observable ignores removal of an
        // absent observer.
        InternetConnectionReceiver.getObservable().deleteObserver(this);
        iCryptApp.getObservable().deleteObserver(this);
    }

    private void registerAndReceiveBroadcast() {
        // An ACTION_MAIN broadcast within the app whose "some_msg" extra is "finish" closes this
        // screen; another screen can use it to close the sign-up chain.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentData = intent.getStringExtra("some_msg");
                if ("finish".equals(intentData)) {
                    finish();
                }
            }
        };
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    private void setScreenViews() {
        btn_phone_no_pair = (Button) findViewById(R.id.btn_phone_no_pair);
        btn_username_pair = (Button) findViewById(R.id.btn_username_pair);
        btn_phone_no_pair.setOnClickListener(this);
        btn_username_pair.setOnClickListener(this);
    }

    @Override
    public void onClick(View clickViews) {
        // Buttons are matched by identity. Neither branch finishes this screen, so pressing back
        // returns here.
        if (clickViews == btn_phone_no_pair) {
            Intent i = new Intent(DlgSignUpWithUsernameOrPhoneNumber.this,
                    DlgRegisterNumberScreen_.class);
            startActivity(i);
        } else if (clickViews == btn_username_pair) {
            Intent i = new Intent(DlgSignUpWithUsernameOrPhoneNumber.this,
                    DlgUsernameSignUpScreen.class);
            startActivity(i);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        InternetConnectionReceiver.getObservable().addObserver(this);
        iCryptApp.getObservable().addObserver(this);
    }

    @Override
    public void update(Observable arg0, Object modelObject) {
    }
}
