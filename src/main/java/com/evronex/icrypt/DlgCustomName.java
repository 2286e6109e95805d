/*
 * Hosts FragmentCustomName for the contact named in the intent and swaps it for
 * FragmentContactInfo when that fragment asks to show the profile. The activity closes at once if
 * started without extras.
 */
package com.evronex.icrypt;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evronex.common.DBManager;
import com.evronex.fragments.FragmentContactInfo;
import com.evronex.fragments.FragmentCustomName;
import com.evronex.models.Contact;

public class DlgCustomName extends iCryptActivity implements FragmentCustomName.CustomNameListener
{
	public static final String EXTRA_CONTACT_NAME = "contact_name";
	
	private String contactName;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dlg_custom_name);
		
		if (getIntent().getExtras() != null)
		{
			// Kept in a field because onShowUserProfile needs it later to look up the contact.
			contactName = getIntent().getStringExtra(EXTRA_CONTACT_NAME);
			
			FragmentCustomName fragment = new FragmentCustomName();
			fragment.setListener(this);
			Bundle args = new Bundle();
	        args.putString(EXTRA_CONTACT_NAME, contactName);
	        fragment.setArguments(args);
			
			getSupportFragmentManager().beginTransaction()
	        	.replace(R.id.content, fragment)
	        	.commit();
		}
		else
		{
			finish();
		}
	}

	@Override
	public void onShowUserProfile()
	{
		// Assumes the name still matches a stored contact; the profile fragment gets its user
		// name, id and last activity.
		Contact contact = DBManager.INSTANCE().getContactDataByName(contactName);
		Bundle b = new Bundle();
		b.putString("user_name", contact.getUserName());
		b.putString("id", contact.getContactId());
		b.putString("last_activity", contact.getLastActivity());
		// Tells the profile fragment to close this whole activity on up navigation instead of
		// going back to the custom-name fragment.
		b.putBoolean("close_activity_on_up", true);
		Fragment fragment = new FragmentContactInfo();
		fragment.setArguments(b);
		getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
	}
}
