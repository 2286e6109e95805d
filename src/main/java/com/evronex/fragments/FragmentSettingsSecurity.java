/*
 * Shows which key is in use and offers new key generation, public-key resend and a database
 * passphrase change. A click on the key button goes through Buy.ask. On success it shows a
 * progress dialog and runs key generation and the device data reload on a background thread, then
 * dismisses the dialog and calls update to refresh the date and size labels. A long press resends
 * the current public key without generating a new one. The passphrase button opens
 * PopupNewDatabasePassphrase, and its label depends on whether DBManager reports the default
 * passphrase.
 */
package com.evronex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.common.ExceptionHandler;
import com.evronex.common.ProgressDialogPrompt;
import com.evronex.icrypt.Buy;
import com.evronex.icrypt.PopupNewDatabasePassphrase;
import com.evronex.icrypt.R;

public class FragmentSettingsSecurity extends Fragment {

    /**
     * Key info labels; update writes them from CryptPreference, so they are assigned before the
     * update call at the end of setScreenViews.
     */
    private TextView text_generated_date;
    private TextView text_generated_bits;

    public FragmentSettingsSecurity() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_settings_security, container, false);
        setScreenViews(rootview);
        return rootview;
    }

    private void setScreenViews(View rootview) {
        text_generated_date = (TextView) rootview.findViewById(R.id.key_generated_date);
        text_generated_bits = (TextView) rootview.findViewById(R.id.key_generated_size);

        // The btn_set view is the key button: a click generates a new key and a long press resends
        // the current one.
        Button btn_generate_new_key = (Button) rootview.findViewById(R.id.btn_set);
        btn_generate_new_key.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Buy.ask(new Buy.OnBuy() {
                    @Override
                    public void onSuccess() {
                        // Generate the key in a background thread
                        ProgressDialogPrompt.displayDialog(getActivity(), "Generating Keys...");
                        // The dialog is shown on the UI thread before the worker starts, and the
                        // worker dismisses it after its work.
                        ProgressDialogPrompt.showDialog();
                        Thread newKeyThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // setDefaultUncaughtExceptionHandler is static, so it sets the
                                // handler for every thread in the process, not only this one.
                                Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

                                // Generation, the device data reload and the dialog dismissal run
                                // one after another on this worker thread, keeping them off the UI
                                // thread.
                                CommunicationManager.INSTANCE().generateNewPublicKey();
                                DBManager.INSTANCE().getMyDeviceData();
                                ProgressDialogPrompt.dismissDialog();
                                // update() posts to the UI thread, and does nothing if the
                                // fragment has been detached by the time generation finishes.
                                update();
                            }
                        }, "newKeyThread");
                        newKeyThread.start();
                    }
                });
            }
        });
        btn_generate_new_key.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the generate click handler does not
                // also fire.
                CommunicationManager.INSTANCE().resendPublicKey();
                Toast.makeText(getActivity(), "Resending current public key", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        final Button btn_change_pin = (Button) rootview.findViewById(R.id.btn_pin);
        // The label is chosen only here, when the view is built.
        if (DBManager.INSTANCE().isUsingDefaultPassphrase()) {
            btn_change_pin.setText("ENABLE PASSPHRASE SECURITY");
        }
        btn_change_pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), PopupNewDatabasePassphrase.class);
                startActivity(i);
            }
        });

        // The initial fill of the key labels runs once the two TextViews are assigned.
        update();
    }

    private void update() {
        // update the fields that tell what key is used.
        Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                text_generated_date.setText(CryptPreference.getKeyGeneratedDate());
                // With no private key stored, the label shows "not generated yet"; otherwise it
                // shows the size, for example 2048 becomes "2048 bits".
                text_generated_bits.setText(CryptPreference.getRsaPrivateKey() == null ? "not generated yet"
                        : String.valueOf(CryptPreference.getRsaKeySize()) + " bits");
            }
        });
    }

    /**
     * Factory used by the settings container when the security tab is first selected.
     */
    public static Fragment newInstance() {
        return new FragmentSettingsSecurity();
    }

}
