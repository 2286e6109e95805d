/*
 * Checks a passphrase by having the user type it again and comparing it with the
 * "passphraseToConfirm" extra from the launching intent. On a match it saves the passphrase
 * through DBManager and moves on to the initial-key screen. On a mismatch it clears the field so
 * the user can try again. The back controls reopen DlgPassphrase. Each path that leaves the screen
 * starts the next activity and then calls finish(), so this screen does not stay on the back
 * stack.
 */
package com.evronex.icrypt;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evronex.common.DBManager;

public class DlgPassphraseConfirm extends iCryptActivity implements View.OnClickListener {

    RelativeLayout main_layout;
    LinearLayout layout_back;
    EditText txt_pin;
    Button btn_ok;
    Button btn_back;
    String passphraseToConfirm;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent is expected to carry this extra. It is the exact value the typed
        // text is compared against in onClick.
        passphraseToConfirm = this.getIntent().getExtras().getString("passphraseToConfirm");
        setContentView(R.layout.dlg_passphrase_confirm);
        setScreenViews();
    }

    private void setScreenViews() {

        layout_back = (LinearLayout) findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        txt_pin = (EditText) findViewById(R.id.txt_pin);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        main_layout = (RelativeLayout) findViewById(R.id.main_layout);

        // Touching the background hides the soft keyboard. Returning false leaves the touch
        // unconsumed, so other handlers still receive it.
        main_layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent ev) {

                iCryptApp.hideKeyboard();
                return false;
            }
        });
    }

    @Override
    public void onClick(View clickViews) {
        // One listener serves four views, so the clicked view is identified by reference
        // comparison with the stored fields.
        if (clickViews == btn_ok) {
            String passphrase = txt_pin.getText().toString();

            if (passphrase.isEmpty()) {
                Toast.makeText(this, "Please Enter Passphrase", Toast.LENGTH_SHORT).show();
            } else {
                // contentEquals compares every character, so case and spaces must match. For
                // example, "abc " does not match "abc".
                if (!passphrase.contentEquals(passphraseToConfirm)) {
                    Toast.makeText(this, "The entered passphrase does not match your original one. Please try again.", Toast.LENGTH_LONG).show();
                    txt_pin.setText("");
                } else {
                    // The passphrase is saved only after both entries match. The next screen is
                    // opened only after it is saved.
                    DBManager.INSTANCE().changePassphrase(passphrase);

                    Intent security = new Intent(this, DlgGenerateInitialKey.class);
                    startActivity(security);
                    finish();
                }
            }

        } else if (clickViews == layout_back || clickViews == btn_back) {
            // Both back views reopen the first entry screen instead of only finishing, so the user
            // picks a passphrase again from scratch.
            Intent intent = new Intent(this, DlgPassphrase.class);
            startActivity(intent);
            finish();
        }
    }
}
