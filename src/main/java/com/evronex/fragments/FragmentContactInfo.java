/*
 * Shows one contact's details and lets the user rename the contact, block or unblock it, or start
 * a chat with it. The contact is identified by the user_name argument, and setContactDetails reads
 * everything for it from DBManager into the views. It reruns on resume, when the fragment is shown
 * again, after a rename and on each conversation change. A block toggle is first sent to the
 * server with a 15-second timeout, and only a success changes the stored flag and the button. The
 * fragment listens for conversation changes only between onResume and onPause.
 */
package com.evronex.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evronex.client.Logger;
import com.evronex.client.Response;
import com.evronex.common.CommunicationManager;
import com.evronex.common.DBManager;
import com.evronex.common.ErrorPopUp;
import com.evronex.common.ProgressDialogPrompt;
import com.evronex.icrypt.ContentContainerActivity;
import com.evronex.icrypt.FragmentWithBackSupport;
import com.evronex.icrypt.R;
import com.evronex.icrypt.iCryptApp;
import com.evronex.listeners.ConversationChange;
import com.evronex.models.Contact;

import java.util.Timer;
import java.util.TimerTask;

public class FragmentContactInfo extends Fragment implements View.OnTouchListener,
		View.OnClickListener, ConversationChange.Listener, FragmentWithBackSupport {

	private TextView titlebar_username, titlebar_lastseen, contact_username,
			text_contact_label, text_contact_number;
	private LinearLayout conversation_back;
	private ImageView contactImage;
	private String name, customName;
	/**
	 * Set from the bundle; when true, or on tablets, the back area is hidden.
	 */
	private boolean standalone;
	private ImageView img_no;					//is given a visibility by different commands on/off
	private Button btn_block_contact;
	/**
	 * Mirrors the stored blocked flag; the block button sends its opposite to the server.
	 */
	private boolean userIsBlocked;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views must be looked up before the arguments are applied, because setContactDetails
		// writes straight into the view fields.
		View view = inflater.inflate(R.layout.dlg_contact_information_screen,
				container, false);
		//sets all views and buttons with eventlisteners
		setScreenViews(view);
		//gets arguments from other views and fills information into sets contact details
		if (getArguments()!=null)
			setContactArgs(getArguments());
		//hide back buttons when screen is standalone or a tablet
		if (getResources().getBoolean(R.bool.is_tablet)	|| standalone) 
			view.findViewById(R.id.conversation_back).setVisibility(View.INVISIBLE);
		return view;
	}
	//fill up the data for the contact information screen
	public void setContactArgs(Bundle bundle) {
		name = bundle.getString("user_name");
		standalone = bundle.getBoolean("standalone");
		setContactDetails();

	}
	
	/**
	 * Any exception, such as from a null contact or avatar, is caught below and logged, leaving
	 * the views only as far as they were filled.
	 */
	private void setContactDetails() {
		try {
			/**
			 * sets contact information
			 **/
			Contact contact = DBManager.INSTANCE().getContactDataByName(name);
			Typeface customTypeface = iCryptApp.getCustomFont();
			titlebar_username.setTypeface(customTypeface);
			titlebar_username.setText(name);
			titlebar_lastseen.setTypeface(customTypeface, Typeface.ITALIC);
			titlebar_lastseen.setText(DBManager.INSTANCE().formatLastActivityDate(contact.getLastActivity()));

			//get displayname with fallback to username if empty string
			String displayName = contact.getAltUserName();
			// Example: custom name Bob and username bob99 show as Bob over (bob99); when both are
			// equal, only the one name is shown.
			if (displayName == null || displayName.isEmpty()) displayName = name;

			//Make sure we have an up to date display name
			customName = contact.getDisplayName();
			
			//And then, update UI accordingly
			if(!customName.contentEquals(displayName))
				contact_username.setText(customName + "\n" + "(" + displayName +")");
			else
				contact_username.setText(displayName);
			
			String userServerId = DBManager.INSTANCE().getContactServerIdByUserName(name);
			// The label and the number are shown together or hidden together, and GONE makes them
			// take no space.
			String mobileNumber = contact.getPhoneNumber();
			
			if(mobileNumber != null && !mobileNumber.isEmpty()){ //if phone number is not in the database it wont show any data or labels
				text_contact_label.setVisibility(View.VISIBLE);
				text_contact_number.setVisibility(View.VISIBLE);
				text_contact_number.setText(mobileNumber);	
				
			}else{
				text_contact_label.setVisibility(View.GONE);
				text_contact_number.setVisibility(View.GONE);	
			}
		
			//sets contact image and blocking state only when the contact has a server id
			if (userServerId!=null){
				byte[] avatarByteData = DBManager.INSTANCE().getAvatarByUsername(name, true);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// decodeByteArray returns null for bytes it cannot decode, which clears the image.
				Bitmap sBitmap =  BitmapFactory.decodeByteArray(
						avatarByteData, 0, avatarByteData.length,
						opts);
				contactImage.setImageBitmap(sBitmap);
				// Blocking state is only loaded here, so for a contact without a server id
				// userIsBlocked keeps its previous value, which is false at first.
				userIsBlocked = getUserBlockingFromDatabase();
				updateUserBlockingVisual(userIsBlocked);
			}
		} catch (Exception e) {
			Logger.e("FragmentContactInfo", "Setting contact detail info error");
			Logger.printException(e);
		}

	}
	
	private boolean getUserBlockingFromDatabase()
	{
		return DBManager.INSTANCE().isContactBlocked(name);
	}
	
	private void updateUserBlockingInDatabase(boolean set)
	{
		DBManager.INSTANCE().blockContact(name, set);
	}
	
	private void updateUserBlockingVisual(boolean whatToShow)
	{
		// Blocked shows the unblock label, the add-button background and img_no; unblocked shows
		// the red block button and hides img_no.
		if(whatToShow)
		{
			Logger.d("blockContact", "User is blocked, setting button to 'unblock'...");
			btn_block_contact.setBackgroundResource(R.drawable.selecter_add_button);
			btn_block_contact.setText(R.string.unblock_contact);
			img_no.setVisibility(View.VISIBLE);
		}
		else
		{
			Logger.d("blockContact", "User is not blocked, setting button to 'block'...");		
			btn_block_contact.setBackgroundResource(R.drawable.selecter_button_red);
			btn_block_contact.setText(R.string.block_contact);
			img_no.setVisibility(View.INVISIBLE);
		}
	}
	
	private void updateUserBlockingOnServer(final boolean set)
	{
		//First display the progress popup
		ProgressDialogPrompt.displayDialog(getActivity(), "Informing server...");
		// The progress dialog goes up before the call is queued, and the callbacks dismiss it when
		// an activity is still attached.
		ProgressDialogPrompt.showDialog();

		// A local class, so each toggle gets its own timer and timedOut flag and captures set.
		class Call extends CommunicationManager.CallData
		{
			Timer timer = new Timer();
			boolean timedOut = false;
			Call()
			{
				super(set ? "blockUser" : "unblockUser");
				// report a failure if the server has not answered within 15 seconds
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						Logger.e("updateUserBlockingOnServer", "Timeout!");
						onFailure(null, null);
					}
				}, 15000);
			}
			
			@Override
			public boolean call( CommunicationManager.Client client)
			{
				client.blockContact(name, set, this);
				return true;
			}
			
			@Override
			public void onSuccess(Response response,
					CommunicationManager.ResponseCode responseCode) {
				if(!timedOut)
				{
					// Cancelling the timer keeps it from later reporting a timeout for an answered
					// call.
					timer.cancel();
					// The field and the database change even when the screen has gone, so a
					// reopened screen shows the new state.
					userIsBlocked = set;
					updateUserBlockingInDatabase(set);
					// The answer may come after the user has left the screen: nothing to show then.
					Activity activity = getActivity();
					if (activity == null)
						return;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateUserBlockingVisual(set);
						}
					});
					ProgressDialogPrompt.dismissDialog();
				}
					
			}
			
			@Override
			public void onFailure(final Response response,
					final CommunicationManager.ResponseCode responseCode) {
				if(!timedOut)
				{
					timer.cancel();
					// The database was not changed, so re-reading it restores the flag that was
					// current before the toggle.
					userIsBlocked = getUserBlockingFromDatabase();
					final Activity activity = getActivity();
					if (activity == null)
						return;
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ProgressDialogPrompt.dismissDialog();
							// Only the timer passes a null response; marking timedOut makes both
							// callbacks ignore a server answer that arrives later.
							if(response == null)
							{
								timedOut = true;
								ErrorPopUp.errorPromet(activity, activity.getResources().getString(R.string.server_timeout));
							}
							else
							{
								CommunicationManager.reportError("Failed, server returned " + responseCode.name());
							}
							
						}
					});
				}
			}
		}
		Call c = new Call();
		CommunicationManager.INSTANCE().addCall(c);
	}

	// initialize views from xml
	private void setScreenViews(View view) {
		Button btn_start_secure_chat = (Button) view.findViewById(R.id.btn_start_secure_chat);
		btn_start_secure_chat.setOnClickListener(this);

		btn_block_contact = (Button) view.findViewById(R.id.btn_block_contact);
		btn_block_contact.setOnClickListener(this);
		img_no = (ImageView) view.findViewById(R.id.no);
		titlebar_username = (TextView) view.findViewById(R.id.titlebar_username);
		titlebar_lastseen = (TextView) view.findViewById(R.id.titlebar_lastseen);
		contact_username = (TextView) view.findViewById(R.id.contact_username);
		text_contact_label = (TextView) view.findViewById(R.id.mobile_label);
		text_contact_number = (TextView) view.findViewById(R.id.text_contact_phone);
		view.findViewById(R.id.edit_Contact_name).setOnClickListener(this);
		contactImage = (ImageView) view.findViewById(R.id.contact_profile_img);
		conversation_back = (LinearLayout) view.findViewById(R.id.conversation_back);
		conversation_back.setOnTouchListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		ConversationChange.add(this);

		// name is null until the arguments have been applied, and setContactDetails needs it.
		if (name != null)
			setContactDetails();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here stops conversation callbacks from refreshing a paused screen.
		ConversationChange.remove(this);
	}

	public static Fragment newInstance() {
		return new FragmentContactInfo();
	}

	@Override
	public boolean onBackPressed() {
		// The cast throws ClassCastException if the host activity is another type.
		ContentContainerActivity activity = (ContentContainerActivity) getActivity();
		
		if(activity == null)
			getActivity().finish();
		else
			activity.closeContact();
		
		return true;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View clickViews, MotionEvent event) {

		if (clickViews == conversation_back) {
			onBackPressed();				
		}

		// Returning false leaves the touch event unconsumed.
		return false;
	}

	@SuppressLint("InflateParams")
	public void AlertDialog(String title) {
		// The dialog starts with the current custom name in its field and cannot be dismissed by
		// back or an outside touch, only by its buttons.
		LayoutInflater li = getActivity().getLayoutInflater();
		View promptsView = li.inflate(R.layout.prompts, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setView(promptsView);
		TextView title_msg = (TextView) promptsView.findViewById(R.id.text_title);
		title_msg.setText(title);
		final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
		userInput.setText(customName);
		// set dialog message
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								String customName = userInput.getText().toString();
                               // An empty name is refused with a toast; the dialog still closes,
                               // so the user must open it again.
                               if (TextUtils.isEmpty(customName)) { // check if field is empty
                            		Toast.makeText(getActivity(), "Name can't be empty", Toast.LENGTH_LONG).show();
                               } else {
									// After storing, setContactDetails re-reads the contact so the
									// name label shows the new custom name.
									DBManager.INSTANCE().updateContactCustomName(name, customName);
                            	    setContactDetails();    
                               	}								
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
							}
						});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}


	@Override
	public void onClick(View clickView) {
		
		switch (clickView.getId()) {
		case R.id.edit_Contact_name:
			AlertDialog(getActivity().getResources().getString(R.string.edit_contact_user_name));
			break;
		case R.id.btn_start_secure_chat:
            // The conversation is opened in the shared content container, and a missing container
            // is a hard error.
            ContentContainerActivity activity = iCryptApp.getContentContainer();
            if(activity == null)
				throw new RuntimeException("No ContentContainerActivity!");

            // The current activity is finished before the conversation is started in the
            // container.
            getActivity().finish();
            activity.startNewConversation(true, name);
			break;
			
		case R.id.btn_block_contact:
			// Sends the opposite of the current state, so each press toggles it.
			updateUserBlockingOnServer(!userIsBlocked);
			break;

			
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		
		if(!hidden)
		{
			Bundle bundle = getArguments();
			if(bundle != null)
			{
				// Re-reading the arguments lets a reused hidden fragment show whichever contact
				// its bundle names now.
				name = bundle.getString("user_name");
				if(name != null)
					setContactDetails();
			}
		}
		
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onMessageAddedOrUpdated(String messageServerId) {
		//Do Nothing
	}

	@Override
	public void onConversationUpdated(String conversationId) {
		// The callback may arrive off the UI thread and after detaching, so it posts to the UI
		// thread only while attached.
		if(getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
				if (name != null)
					setContactDetails();
				}
			});
	}

	@Override
	public void onUserIsTyping(String contactServerId, String conversationId) {
		//Nothing to do
	}
}
