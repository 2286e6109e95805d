/*
 * Opens a standalone dialog screen with FragmentContactInfo for one contact. The username comes
 * from the intent, and it is used to read the contact's server id and last activity from the
 * database. These values go to the fragment as arguments.
 */
package com.evronex.icrypt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.evronex.common.DBManager;
import com.evronex.common.ExceptionHandler;
import com.evronex.fragments.FragmentContactInfo;

public class PopupContactInformation extends iCryptActivity{
    private Fragment fragment;
    /**
     * PopupAddContact uses this same key when it opens this screen after adding a contact.
     */
    public static final String ARG_USERNAME  = "username";
    @Override
    protected void onCreate(Bundle createArgs) {
        super.onCreate(createArgs);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler() );
        setContentView(R.layout.dlg_standalone_dialog);
        String username = getIntent().getStringExtra(ARG_USERNAME);
        String contactId = DBManager.INSTANCE().getContactServerIdByUserName(username);
        String lastActivity = DBManager.INSTANCE().getContactLastActivityByName(username);

        // A recreated activity already holds the fragment restored with its state.
        fragment = getSupportFragmentManager().findFragmentById(R.id.index_holder);
        if(fragment == null) {
            Bundle args = new Bundle();
            // The fragment reads different keys from the intent's: user_name, id, last_activity,
            // and standalone, which is set to true.
            args.putString("user_name" , username);
            args.putString("id", contactId);
            args.putString("last_activity",lastActivity);
            args.putBoolean("standalone", true);
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();

            fragment = FragmentContactInfo.newInstance();
            fragment.setArguments(args);

            t.add( R.id.index_holder, fragment, null );
            t.commit();
        }
    }
}
