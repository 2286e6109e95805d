/*
 * Prompts for the passphrase that opens the encrypted database through DBManager, passing on the
 * "initial" flag from the intent. On success it signals iCryptApp, resets the persisted error
 * count and finishes. On failure it increments the persisted count; below five it shows a dialog
 * and clears the field, and at five it calls securityTokenRevoked to log the user out.
 */
package com.evronex.icrypt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;

public class DlgUnlockDatabase extends iCryptActivity implements
		View.OnClickListener {
	private Button btn_ok_security;
	private EditText edit_txt_pin;
	private boolean isInitial;
	/**
	 * The error count lives in CryptPreference, so failures add up across visits to this screen
	 * until one success resets it.
	 */
	private static final int cMaxErrors = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		isInitial = bundle.getBoolean("initial");
		
		setContentView(R.layout.dlg_unlock_database);
		setScreenViews();
	}
	
	private void setScreenViews() {
		edit_txt_pin = (EditText) findViewById(R.id.edit_txt_pin);
		edit_txt_pin.setFocusableInTouchMode(true);
		// The soft keyboard is forced visible only if the field actually took focus.
		if (edit_txt_pin.requestFocus()) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		btn_ok_security = (Button) findViewById(R.id.btn_ok_security);
		btn_ok_security.setOnClickListener(this);
	}

	@Override
	public void onClick(View clickViews) {
		if (clickViews == btn_ok_security) {
			String passphrase = edit_txt_pin.getText().toString();
			// An empty entry is rejected without touching the database or the error count.
			if (passphrase.length() == 0) {
				Toast.makeText(this, "Please enter your passphrase",
					Toast.LENGTH_LONG).show();
			} else {
				if (DBManager.INSTANCE().openDatabase(isInitial, passphrase)) {
					iCryptApp.signalThatTheDatabaseHasBeenOpened();
					CryptPreference.setLoginErrorCount(0);
					finish();
				} else {
					// Example: a stored count of 3 becomes 4, below 5, so the dialog reports error
					// 4; a stored 4 becomes 5 and triggers logout.
					int errors = CryptPreference.getLoginErrorCount() + 1;
					CryptPreference.setLoginErrorCount(errors);
					
					if (errors < cMaxErrors) {
						passphraseIncorrect();
						edit_txt_pin.setText("");
					} else {
						// The count is left at its value here and is reset only by a later
						// successful open.
						iCryptApp.securityTokenRevoked(); // log out user
					}
				}
			}
		}
	}

	/**
	 * The message reads the count after it was saved, so it reports the attempt just made.
	 * setCancelable(false) means only Ok closes the dialog.
	 */
	private void passphraseIncorrect() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set dialog message
		alertDialogBuilder
				.setTitle("Security Passphrase")
				.setMessage("Passphrase incorrect, please try again. After " + String.valueOf(cMaxErrors) + " errors, you'll be logged out; that was error " + String.valueOf(CryptPreference.getLoginErrorCount()) + ".")
				.setCancelable(false)
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.dismiss();

							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
}
