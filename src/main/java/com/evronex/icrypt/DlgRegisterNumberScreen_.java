/*
 * Collects the phone number used to start registration. On creation it fills in the country code,
 * region name and flag from the SIM's country and a JSON asset list, and fills in the national
 * number from the SIM's line number. OK joins the country digits and the number and queues a
 * request through CommunicationManager. The SMS code screen opens when a success response arrives.
 * The country row opens a picker whose result fills the same three views. While resumed, the
 * screen watches network and client status and covers itself with a progress dialog when the
 * connection drops. A local broadcast can close it at any time.
 */
package com.evronex.icrypt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evronex.broadcastreceivers.InternetConnectionReceiver;
import com.evronex.client.Logger;
import com.evronex.client.Response;
import com.evronex.client.StartRegistrationWithPhoneNumberResponse;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.ErrorPopUp;
import com.evronex.common.ProgressDialogPrompt;
import com.evronex.models.ClientModel;
import com.evronex.models.NetworkStatusModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class DlgRegisterNumberScreen_ extends iCryptActivity implements View.OnClickListener, Observer {

    /**
     * This is the request code for the country picker. It is the only startActivityForResult call
     * here, so onActivityResult checks only the result code.
     */
    public int requestCode = 1;
    LinearLayout main_layout;
    LinearLayout layout_back;
    RelativeLayout layout_country_code;
    EditText txt_phone_number;
    EditText txt_country_code;
    Button btn_ok;
    Button btn_back;
    ImageView country_imge;
    TextView txt_region_name;
    /**
     * Flag images are cached in memory and on disc. The launcher icon is shown when a flag fails
     * to load.
     */
    DisplayImageOptions options;
    StartRegistrationWithPhoneNumberResponse setResponse;
    String deviceToken;
    /**
     * The receiver is kept in a field so onDestroy can unregister the same instance that onCreate
     * registered.
     */
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_register_number_screen_);
        setScreenViews();
        // The options must exist before setCountryCode runs below, because it passes them to
        // displayImage.
        options = new DisplayImageOptions.Builder().cacheInMemory().showImageOnFail(R.drawable.ic_launcher)
                .cacheOnDisc().build();

        setResponse = new StartRegistrationWithPhoneNumberResponse();

        // The receiver is registered in onCreate and removed in onDestroy, not tied to resume and
        // pause. A "finish" broadcast therefore still closes this screen while another screen is
        // on top of it.
        registerAndReciveBroadCast();

        // Being offline only shows a popup. The screen stays open and can still be used.
        boolean networkAvailability = InternetConnectionReceiver.checkInternetConnection(this);

        if (!networkAvailability) {
            ErrorPopUp.errorPromet(this, getResources().getString(R.string.internet_connection_message));
        }

        String mPhoneNumber;
        try {
            TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mPhoneNumber = tMgr.getLine1Number();
            // The ISO code is passed as the SIM reports it and is matched character for character
            // against the "code" entries in the asset. No case change is made here, unlike the
            // parse call below.
            setCountryCode(tMgr.getSimCountryIso());
            // The number is parsed only when the SIM reports a country, and it is parsed with
            // that country as the default region. Only the national part is shown, because the
            // country code has its own field.
            if (!tMgr.getSimCountryIso().equals("")) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                // PhoneNumberUtil takes uppercase region codes such as "US". Locale.US keeps the
                // conversion independent of the device language.
                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(mPhoneNumber, tMgr.getSimCountryIso().toUpperCase(Locale.US));
                // getNationalNumber returns a long, which the empty-string concatenation turns
                // into text. Being a number, it carries no leading zeros.
                txt_phone_number.setText(numberProto.getNationalNumber() + "");
            }
        } catch (NumberParseException e) {
            // A parse failure is only logged, and the phone field stays empty for manual entry.
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
    }

    private void registerAndReciveBroadCast() {
        // A broadcast within the app with this action whose "some_msg" extra equals "finish"
        // closes this screen.
        IntentFilter intentFilter = new IntentFilter("android.intent.action.MAIN");

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Get extra data included in the Intent
                String msg_for_me = intent.getStringExtra("some_msg");
                // The constant is compared first, so an intent without the extra (null) does not
                // throw here.
                if ("finish".equals(msg_for_me)) {
                    finish();
                }
                Logger.i("InchooTutorial", msg_for_me);
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    private void setCountryCode(String simCountryIso) {

        try {
            // The asset is parsed again on every call. Each entry is read for "code", "phoneCode",
            // "name" and "imgpath".
            JSONArray jsonArray = new JSONArray(loadJSONFromAsset());
            for (int i = 0; i < jsonArray.length(); i++) {
                if (simCountryIso.equals(jsonArray.getJSONObject(i).getString("code"))) {
                    // The code is shown as "(+NN)". onClick later strips "+", "(" and ")", so
                    // "(+44)" becomes "44".
                    txt_country_code.setText("(+" + jsonArray.getJSONObject(i).getString("phoneCode") + ")");
                    txt_region_name.setText(jsonArray.getJSONObject(i).getString("name"));
                    country_imge.setVisibility(ImageView.VISIBLE);
                    ImageLoader.getInstance().displayImage("assets://country_flags/"
                            + jsonArray.getJSONObject(i).getString("imgpath"), country_imge, options);
                    // The method returns at the first match. The fallback below runs only when no
                    // entry matches, which includes an empty SIM country.
                    return;
                }

            }
            country_imge.setVisibility(ImageView.INVISIBLE);
            txt_region_name.setText(getResources().getString(R.string.select_country));
            // A bare "+" has no digits, so OK rejects the form until a country is chosen.
            txt_country_code.setText("+");
        } catch (JSONException e) {
            // On a JSON error the views keep whatever the layout gave them.
            Logger.printException(e);
        }
    }

    public String loadJSONFromAsset() {
        String json = null;
        try {

            InputStream is = getAssets().open("countrycode.txt");
            // The size reported by available() is used as the asset length, and the bytes are read
            // in one call. The bytes are then decoded as UTF-8. Any IOException makes the method
            // return null.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            Logger.printException(ex);
            return null;
        }
        return json;

    }

    private void setScreenViews() {

        country_imge = (ImageView) findViewById(R.id.country_imge);
        txt_region_name = (TextView) findViewById(R.id.txt_region_name);
        layout_country_code = (RelativeLayout) findViewById(R.id.layout_country_code);
        layout_country_code.setOnClickListener(this);
        layout_back = (LinearLayout) findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);
        txt_phone_number = (EditText) findViewById(R.id.txt_phone_number);
        txt_country_code = (EditText) findViewById(R.id.txt_country_code);
        txt_phone_number.clearFocus();
        txt_country_code.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // length() counts every character, including "+" and brackets. Typing "+44" or
                // "(+4" both reach three characters and move focus to the phone field, with the
                // keyboard shown for it.
                if (txt_country_code.length() == 3) {
                    txt_phone_number.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(txt_phone_number, InputMethodManager.SHOW_IMPLICIT);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        main_layout = (LinearLayout) findViewById(R.id.main_layout);
        // The background hides the keyboard here as well and leaves the touch unconsumed.
        main_layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent ev) {

                iCryptApp.hideKeyboard();
                return false;
            }
        });
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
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

    @Override
    protected void onPause() {
        super.onPause();

        InternetConnectionReceiver.getObservable().deleteObserver(this);
        iCryptApp.getObservable().deleteObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This removes the receiver registered in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the current country in place. An OK result must carry
        // "country_code", "country_name" and "country_img_path", which are shown in the same
        // format setCountryCode uses.
        if (resultCode == RESULT_OK) {
            txt_country_code.setText("(+" + data.getExtras().getString("country_code") + ")");
            txt_region_name.setText(data.getExtras().getString("country_name"));
            country_imge.setVisibility(ImageView.VISIBLE);
            ImageLoader.getInstance().displayImage(
                    "assets://" + "country_flags/" + data.getExtras().getString("country_img_path"), country_imge, options);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View clickViews) {

        if (clickViews == btn_ok) {
            // Two checks must pass: the phone field is not empty, and the country field still has
            // at least one digit once all non-digits are removed. A lone "+" fails the second
            // check.
            if (!txt_phone_number.getText().toString().equals("") &&
                    !txt_country_code.getText().toString().replaceAll("\\D", "").equals("")) {
                ProgressDialogPrompt.displayDialog(this, "Sending verification code..");
                ProgressDialogPrompt.showDialog();
                // The number is built on the UI thread and kept in final locals, so the queued
                // call never reads the views later. For example, "(+91)" and "9876543210" become
                // "919876543210". trim removes only outer spaces.
                final String phonestr = txt_country_code.getText().toString().replace("+", "")
                        .replace("(", "").replace(")", "") + txt_phone_number.getText().toString().trim();

                final String deviceId = iCryptApp.getDeviceID();

                // The returned UUID is kept so onSuccess can pass it back when it resets the
                // status to false.
                final UUID uuid = CommunicationManager.INSTANCE().setServerDoingProcessStatus(true);
                CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("startRegistrationWithPhoneNumber") {
                    public boolean call(CommunicationManager.Client client) {
                        // The request carries the device id, the fixed platform string "android",
                        // the stored push token, the joined number and false. The CallData itself
                        // is passed as the callback.
                        client.startRegistrationWithPhoneNumber(deviceId, "android", CryptPreference.getPushDeviceToken(), phonestr, false, this);
                        return true;
                    }

                    public boolean isInitialLogin() {
                        return true;
                    }

                    // The SMS screen opens for every success-type response code; error codes go
                    // to onFailure. The ticket is stored only on Ok.
                    public void onSuccess(Response response, CommunicationManager.ResponseCode responseCode) {
                        CommunicationManager.INSTANCE().setServerDoingProcessStatus(false, uuid);
                        if (responseCode == CommunicationManager.ResponseCode.Ok) {
                            // The ticket is stored in CryptPreference so the SMS screen can send
                            // it along with the code.
                            CryptPreference.setRegistrationTicket(((StartRegistrationWithPhoneNumberResponse) response).getRegistrationTicket());
                        }
                        Logger.d("requestId", response.getRequestId() + "");
                        Logger.d("statuscode", response.getStatusCode() + "");
                        // The dialog is dismissed and the next activity started directly from the
                        // callback. Only the popup is posted to the UI thread.
                        ProgressDialogPrompt.dismissDialog();
                        DlgRegisterNumberScreen_.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ErrorPopUp.conformationPromet(DlgRegisterNumberScreen_.this, "SMS have been sent to the number");
                            }
                        });
                        // This screen is not finished here, so it stays beneath the SMS screen
                        // until back is pressed or a "finish" broadcast arrives.
                        Intent enterCode = new Intent(DlgRegisterNumberScreen_.this, DlgSMSCodeEnterScreen_.class);
                        DlgRegisterNumberScreen_.this.startActivity(enterCode);
                    }
                });
            } else {
                Toast.makeText(this, "Number cannot be empty", Toast.LENGTH_SHORT).show();
            }
        } else if (clickViews == layout_back) {
            finish();
        } else if (clickViews == btn_back) {
            finish();
        } else if (clickViews == layout_country_code) {
            // The current region name is sent under the "country_code" key. The choice comes back
            // through onActivityResult.
            Intent country_code = new Intent(this, DlgCountryCodeScreen_.class);
            country_code.putExtra("country_code", txt_region_name.getText().toString());
            startActivityForResult(country_code, requestCode);
        }

    }

    @Override
    public void update(Observable observable, Object modelObject) {

        // The source of each notification is found by comparing it with each known observable. Any
        // other source is ignored.
        if (observable.equals(InternetConnectionReceiver.getObservable())) {
            NetworkStatusModel model = (NetworkStatusModel) modelObject;
            if (model.getStatus().equals("connected")) {
                // "connected" dismisses whichever progress dialog is showing, including the one
                // opened by OK. Other status strings are ignored.
                ProgressDialogPrompt.dismissDialog();

            } else if (model.getStatus().equals("disconnected")) {
                // The dialog is built inside runOnUiThread, because observer notifications are not
                // assumed to arrive on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogPrompt.displayDialog(DlgRegisterNumberScreen_.this,
                                getResources().getString(R.string.network_status));
                        ProgressDialogPrompt.showDialog();
                    }
                });
            }
        } else if (observable.equals(iCryptApp.getObservable())) {
            ClientModel model = (ClientModel) modelObject;
            // Any client status other than "connect" shows the network dialog. "connect" itself
            // dismisses nothing.
            if (!model.getStatus().equals("connect")) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ProgressDialogPrompt.displayDialog(DlgRegisterNumberScreen_.this,
                                getResources().getString(R.string.network_status));
                        ProgressDialogPrompt.showDialog();

                    }

                });
            }
        }
    }
}
