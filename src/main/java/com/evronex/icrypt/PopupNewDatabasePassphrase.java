/*
 * Changes the database passphrase, or removes it by setting it back to the app's default
 * passphrase. The change button checks that the two new entries match; the disable button passes
 * the default as the new value. Both go through changePassphrase, which checks its inputs in order
 * and closes the screen only after a successful change. When the database already uses the
 * default, the hide1 and hide2 groups are hidden and the default is used as the old passphrase.
 */
package com.evronex.icrypt;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evronex.common.DBManager;

public class PopupNewDatabasePassphrase extends iCryptActivity {
    private String defaultPassphrase;
    private boolean usingDefault;

	private TextView oldpin1;
	private TextView newpin1;
	private TextView newpin2;
	private TextView oldpin2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_new_database_passphrase);

		RelativeLayout back = (RelativeLayout)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();		
			}
		});

		oldpin1 = (TextView) findViewById(R.id.old_passphrase);
		newpin1 = (TextView) findViewById(R.id.new_passphrase);
		newpin2 = (TextView) findViewById(R.id.new_passphrase_again);
		oldpin2 = (TextView) findViewById(R.id.old_passphrase_remove);
        defaultPassphrase = iCryptApp.getDefaultPassphrase();
        // Read once in onCreate; it decides which views are hidden and whether changePassphrase
        // replaces the entered old value.
        usingDefault = DBManager.INSTANCE().isUsingDefaultPassphrase();

        Button btnChange = (Button) findViewById(R.id.btn_change);
        // When the default is in use, changePassphrase discards the old passphrase typed in
        // oldpin1 anyway.
        if (usingDefault) findViewById(R.id.hide1).setVisibility(View.GONE);
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String p1 = newpin1.getText().toString();
                String p2 = newpin2.getText().toString();
                // The comparison is exact and case-sensitive; on a mismatch only the confirmation
                // field is cleared and the screen stays open.
                if(!p1.contentEquals(p2)) {
                    newpin2.setText("");
                    Toast.makeText(PopupNewDatabasePassphrase.this, "The confirmation field does not match the new-password field. Both fields must match exactly before the system will change the passphrase.", Toast.LENGTH_LONG).show();
                } else {
                    changePassphrase(oldpin1.getText().toString(), p1);
                }
            }
        });

        Button btnDisable = (Button) findViewById(R.id.btn_disable);
        // The disable button gets a listener only when a custom passphrase is set, because setting
        // the default is how the passphrase is removed.
        if(usingDefault) {
            findViewById(R.id.hide2).setVisibility(View.GONE);
        } else {
            btnDisable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changePassphrase(oldpin2.getText().toString(), defaultPassphrase);
                }
            });
        }
	}

    /**
     * Checks run in order: empty old, empty new, wrong old passphrase, then the change followed by
     * finish. For example, an old entry that verifyCurrentPassphrase rejects shows the "incorrect"
     * toast and keeps the screen open.
     */
    private void changePassphrase(String oldpassphrase, String newpassphrase) {

        if(usingDefault) {
            oldpassphrase = defaultPassphrase;
        }

        // Only an exactly empty string is rejected; whitespace counts as a value.
        if(oldpassphrase.isEmpty()) {
            Toast.makeText(this, "You must provide the current passphrase.", Toast.LENGTH_LONG).show();
        } else if(newpassphrase.isEmpty()) {
            Toast.makeText(this, "You must provide a new passphrase.", Toast.LENGTH_LONG).show();
        } else if(!DBManager.INSTANCE().verifyCurrentPassphrase(oldpassphrase)) {
            Toast.makeText(this, "The existing passphrase that you entered is incorrect.", Toast.LENGTH_LONG).show();
        } else {
            DBManager.INSTANCE().changePassphrase(newpassphrase);
            finish();
        }
    }
}
