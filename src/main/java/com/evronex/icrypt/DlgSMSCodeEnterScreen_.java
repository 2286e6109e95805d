/*
 * Handles the second registration step. It sends the SMS code, along with the registration ticket
 * stored by the number screen, through CommunicationManager's call queue. On an Ok response it
 * stores the auth token and opens DlgPassphrase. Like the number screen, it keeps a local "finish"
 * broadcast receiver from onCreate to onDestroy and observes network and client status only while
 * resumed. The progress dialog is prepared with "Verifying.." in onCreate and shown only when the
 * code is submitted.
 */
package com.evronex.icrypt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evronex.broadcastreceivers.InternetConnectionReceiver;
import com.evronex.client.FinishRegistrationWithPhoneNumberResponse;
import com.evronex.client.Logger;
import com.evronex.client.Response;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.ErrorPopUp;
import com.evronex.common.ProgressDialogPrompt;
import com.evronex.models.ClientModel;
import com.evronex.models.NetworkStatusModel;

import java.util.Observable;
import java.util.Observer;

public class DlgSMSCodeEnterScreen_ extends iCryptActivity implements View.OnClickListener, Observer {

    LinearLayout layout_back;
    Button btn_back;

    EditText edit_sms_code;
    Button btn_confirm_code;

    FinishRegistrationWithPhoneNumberResponse responseTicket;
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_sms_code_enter);
        setScreenViews();
        // The dialog is set up with its text here. showDialog is left to the confirm click.
        ProgressDialogPrompt.displayDialog(this, "Verifying..");
        responseTicket = new FinishRegistrationWithPhoneNumberResponse();
        registerAndReciveBroadCast();
    }

    @Override
    protected void onResume() {
        super.onResume();

        /** Register this activity as observer of InternetConnectionReceiver and iCryptApp **/
        InternetConnectionReceiver.getObservable().addObserver(this);
        // Observers are added here and removed in onPause, so update only runs while this screen
        // is in the foreground.
        iCryptApp.getObservable().addObserver(this);

    }

    private void registerAndReciveBroadCast() {

        // The filter is the same as the number screen's, so one "finish" broadcast closes both
        // screens if both are still alive.
        IntentFilter intentFilter = new IntentFilter("android.intent.action.MAIN");

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Get extra data included in the Intent
                String msg_for_me = intent.getStringExtra("some_msg");
                // The constant is compared first, so an intent without the extra does not throw
                // here.
                if ("finish".equals(msg_for_me)) {
                    finish();
                }
                Logger.i("InchooTutorial", msg_for_me);
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This removes the receiver registered in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        InternetConnectionReceiver.getObservable().deleteObserver(this);
        iCryptApp.getObservable().deleteObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void setScreenViews() {

        layout_back = (LinearLayout) findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        edit_sms_code = (EditText) findViewById(R.id.edit_sms_code);
        edit_sms_code.setFocusableInTouchMode(true);
        edit_sms_code.requestFocus();
        boolean result = edit_sms_code.requestFocus();
        // The keyboard is forced visible only when the field actually took focus.
        if (result) {

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        btn_confirm_code = (Button) findViewById(R.id.btn_confirm_code);
        btn_confirm_code.setOnClickListener(this);
    }

    @Override
    public void onClick(View clickViews) {

        if (clickViews == btn_confirm_code) {
            // The length is checked on the untrimmed text, but the trimmed text is sent. " 123"
            // passes the check and is sent as "123".
            if (edit_sms_code.getText().toString().length() != 4) {
                ErrorPopUp.errorPromet(DlgSMSCodeEnterScreen_.this, getResources().getString(R.string.error_digit));
            } else {
                ProgressDialogPrompt.showDialog();
                CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("finishRegistrationWithPhoneNumber") {
                    public boolean call(CommunicationManager.Client client) {
                        // The code and ticket are read when the queued call runs, not at the
                        // moment of the click.
                        client.finishRegistrationWithPhoneNumber(CryptPreference.getRegistrationTicket(), edit_sms_code.getText().toString()
                                .trim(), this);
                        return true;
                    }

                    public boolean isInitialLogin() {
                        return true;
                    }

                    public void onSuccess(Response response, CommunicationManager.ResponseCode responseCode) {
                        if (responseCode == CommunicationManager.ResponseCode.Ok) {
                            // The token is stored only when the response has this type. The screen
                            // still advances on any Ok response.
                            if(response instanceof FinishRegistrationWithPhoneNumberResponse) {
                                FinishRegistrationWithPhoneNumberResponse finishRegistrationWithPhoneNumberResponse = (FinishRegistrationWithPhoneNumberResponse) response;
                                CryptPreference.setAuthToken(finishRegistrationWithPhoneNumberResponse.getAuthToken());
                            }
                            // On Ok the dialog is dismissed and the next activity started directly
                            // from the callback thread. The other branch posts its work to the UI
                            // thread.
                            ProgressDialogPrompt.dismissDialog();
                            Intent security_activity = new Intent(DlgSMSCodeEnterScreen_.this, DlgPassphrase.class);
                            DlgSMSCodeEnterScreen_.this.startActivity(security_activity);
                        } else {
                            DlgSMSCodeEnterScreen_.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ProgressDialogPrompt.dismissDialog();
                                    ErrorPopUp.errorPromet(DlgSMSCodeEnterScreen_.this, "Please Enter valid Code");
                                }
                            });
                        }
                    }
                });
            }

        } else if (clickViews == layout_back) {
            // Both back views just finish, which returns to the activity beneath, usually the
            // number screen.
            finish();
        } else if (clickViews == btn_back) {
            finish();
        }
    }

    @Override
    public void update(Observable observable, Object modelObject) {
        // Network status is handled the same way as on the number screen. "connected" dismisses
        // the progress dialog and "disconnected" shows the network dialog on the UI thread.
        if (observable.equals(InternetConnectionReceiver.getObservable())) {
            NetworkStatusModel model = (NetworkStatusModel) modelObject;
            if (model.getStatus().equals("connected")) {
                ProgressDialogPrompt.dismissDialog();

            } else if (model.getStatus().equals("disconnected")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogPrompt.displayDialog(DlgSMSCodeEnterScreen_.this,
                                getResources().getString(R.string.network_status));
                        ProgressDialogPrompt.showDialog();
                    }
                });
            }
        } else if (observable.equals(iCryptApp.getObservable())) {
            ClientModel model = (ClientModel) modelObject;
            // Any client status other than "connect" covers the screen with the network dialog.
            if (!model.getStatus().equals("connect")) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ProgressDialogPrompt.displayDialog(DlgSMSCodeEnterScreen_.this,
                                getResources().getString(R.string.network_status));
                        ProgressDialogPrompt.showDialog();

                    }

                });
            }
        }
    }
}
