/*
 * Holds a login form and a registration form on one screen. onClick checks the chosen form and
 * calls send, which shows a progress dialog and queues a CallData with CommunicationManager; its
 * call makes either the register or the login request with this device's id and push token. On
 * success the auth token is stored, the passphrase screen opens and this one finishes; on failure
 * known response codes get their own message and others show the code's name. Both results come
 * back off the UI thread and are switched to it before touching views.
 */
package com.evronex.icrypt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evronex.client.LoginWithUsernameResponse;
import com.evronex.client.Response;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.ErrorPopUp;
import com.evronex.common.ProgressDialogPrompt;

/**
 * Sign-up with a username: log in to an existing account, or register a new username with a
 * password typed twice. The auth token is stored and the passphrase step opens.
 */
public class DlgUsernameSignUpScreen extends iCryptActivity implements View.OnClickListener {
    private EditText edittext_login_username, edittext_login_password;
    private EditText edittext_signup_username, edittext_signup_password, edittext_signup_retype;
    private Button btn_login, btn_register;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_username_signup_screen);
        edittext_login_username = (EditText) findViewById(R.id.edittext_login_username);
        edittext_login_password = (EditText) findViewById(R.id.edittext_login_password);
        edittext_signup_username = (EditText) findViewById(R.id.edittext_signup_username);
        edittext_signup_password = (EditText) findViewById(R.id.edittext_signup_password);
        edittext_signup_retype = (EditText) findViewById(R.id.edittext_signup_retype);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_register = (Button) findViewById(R.id.btn_register);
        btn_login.setOnClickListener(this);
        btn_register.setOnClickListener(this);
    }

    @Override
    public void onClick(View clickViews) {
        if (clickViews == btn_login) {
            String username = edittext_login_username.getText().toString().trim();
            // The username is trimmed but the password is not, so its spaces count.
            String password = edittext_login_password.getText().toString();
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Please enter your username and password", Toast.LENGTH_SHORT).show();
            } else {
                send(false, username, password);
            }
        } else if (clickViews == btn_register) {
            String username = edittext_signup_username.getText().toString().trim();
            String password = edittext_signup_password.getText().toString();
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Please enter a username and a password", Toast.LENGTH_SHORT).show();
            } else if (!password.equals(edittext_signup_retype.getText().toString())) {
                Toast.makeText(this, "The passwords do not match", Toast.LENGTH_SHORT).show();
            } else {
                send(true, username, password);
            }
        }
    }

    private void send(final boolean register, final String username, final String password) {
        ProgressDialogPrompt.displayDialog(this, register ? "Registering.." : "Logging in..");
        ProgressDialogPrompt.showDialog();
        // Read once here and captured by the call, so the queued request uses the id current when
        // the button was tapped.
        final String deviceId = iCryptApp.getDeviceID();
        CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData(register ? "registerWithUsername" : "loginWithUsername") {
            @Override
            public boolean call(CommunicationManager.Client client) {
                if (register) {
                    client.registerWithUsername(deviceId, "android", CryptPreference.getPushDeviceToken(), username, password, this);
                } else {
                    client.loginWithUsername(deviceId, "android", CryptPreference.getPushDeviceToken(), username, password, this);
                }
                return true;
            }

            @Override
            public boolean isInitialLogin() {
                // Marks the call as part of the initial login for CommunicationManager.
                return true;
            }

            @Override
            public void onSuccess(Response response, CommunicationManager.ResponseCode code) {
                // Both login and register replies are cast to LoginWithUsernameResponse; the token
                // is stored before switching threads, so it is set before DlgPassphrase starts.
                CryptPreference.setAuthToken(((LoginWithUsernameResponse) response).getAuthToken());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogPrompt.dismissDialog();
                        startActivity(new Intent(DlgUsernameSignUpScreen.this, DlgPassphrase.class));
                        // Finishing removes this screen, so back from the passphrase step does not
                        // return to sign-up.
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(Response response, final CommunicationManager.ResponseCode code) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogPrompt.dismissDialog();
                        String message;
                        // Only these three codes get their own message; any other shows "Failed: "
                        // and the code's constant name.
                        if (code == CommunicationManager.ResponseCode.ErrorUsernameAlreadyExists) {
                            message = "This username is already taken";
                        } else if (code == CommunicationManager.ResponseCode.ErrorForbiddenUserName) {
                            message = "This username is not allowed";
                        } else if (code == CommunicationManager.ResponseCode.ErrorInvalidUsernameOrPassword) {
                            message = "Invalid username or password";
                        } else {
                            message = "Failed: " + code.name();
                        }
                        ErrorPopUp.errorPromet(DlgUsernameSignUpScreen.this, message);
                    }
                });
            }
        });
    }
}
