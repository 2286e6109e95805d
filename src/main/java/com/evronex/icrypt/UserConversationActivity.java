/*
 * Shows one conversation on a phone by adding FragmentUserConversation, with the launching
 * intent's extras as its arguments, on first creation only.
 */
package com.evronex.icrypt;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evronex.fragments.FragmentUserConversation;

/**
 * Hosts FragmentUserConversation on a phone for the conversation record id in extra
 * "conversation_id".
 */
public class UserConversationActivity extends iCryptActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_standalone_dialog);
        // After recreation the fragment manager restores the fragment by itself, so adding another
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = new FragmentUserConversation();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.index_holder, fragment).commit();
        }
    }
}
