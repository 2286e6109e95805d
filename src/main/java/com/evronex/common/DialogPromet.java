/*
 * Shows a dialog with the given title and a text field; OK copies the typed text into
 * FragmentSettingsAccount's static account-name view and Cancel writes back the text that view
 * held when the dialog opened. That static view must already be set, since its text is read at
 * once.
 */
package com.evronex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evronex.fragments.FragmentSettingsAccount;
import com.evronex.icrypt.R;

/**
 * Asks for the account's name; OK shows it in the account screen, Cancel puts the old name back.
 */
public class DialogPromet {
    public static void prometDialogGeneral(String title, Activity activity) {
        final TextView accountName = FragmentSettingsAccount.text_account_name;
        // Saved before the dialog opens so Cancel can restore it whatever the view shows by then.
        final CharSequence oldName = accountName.getText().toString();
        View promptsView = activity.getLayoutInflater().inflate(R.layout.prompts, null);
        ((TextView) promptsView.findViewById(R.id.text_title)).setText(title);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        // Not cancelable, so back or an outside touch cannot close it; it ends only through OK or
        // Cancel.
        new AlertDialog.Builder(activity)
                .setView(promptsView)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        accountName.setText(userInput.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        accountName.setText(oldName);
                    }
                })
                .create().show();
    }
}
