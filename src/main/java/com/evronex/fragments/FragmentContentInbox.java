/*
 * Shows the user's conversations as an inbox list, reloading them from DBManager on resume and
 * whenever a conversation or a custom name changes while the fragment is resumed.
 * LoadConversations queries and sorts on the calling thread, then posts the new list to the UI
 * thread, where the adapter is rebound. When the is_tablet resource is true, the first sorted
 * conversation is also shown in the host activity and the currently displayed one is checked. The
 * context menu lets the user rename a conversation, change its avatar or remove it; each choice
 * queues a server call through CommunicationManager and updates the local Conversation. Typing
 * notices mark a conversation in the adapter until a one-shot timer clears the mark.
 */
package com.evronex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evronex.adapter.CustomAdapterInbox;
import com.evronex.broadcastreceivers.InternetConnectionReceiver;
import com.evronex.client.Logger;
import com.evronex.common.BitmapHelper;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.icrypt.ContentContainerActivity;
import com.evronex.icrypt.R;
import com.evronex.icrypt.iCryptApp;
import com.evronex.inappbilling.util.Base64;
import com.evronex.listeners.ConversationChange;
import com.evronex.models.Conversation;
import com.evronex.models.InboxModel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The host activity is cast to ContentContainerActivity in setScreenViews, so a host of any other
 * type makes that cast throw when the view is created.
 */
public class FragmentContentInbox extends Fragment implements View.OnClickListener, AdapterView.OnItemLongClickListener, Observer, TextWatcher, ConversationChange.Listener, DBManager.OnCustomNameChanged
{
	/**
	 * Request code for the gallery pick started from the avatar menu item; onActivityResult acts
	 * only on this code.
	 */
	private static final int RESULT_LOAD_IMAGE = 1;

	/**
	 * Rows currently bound to the list. Each load replaces the list instead of changing it, and
	 * row positions from clicks and menus index into it, so it must match what the adapter shows.
	 */
	private ArrayList<InboxModel> usersData;
	/**
	 * Milliseconds a conversation keeps its typing mark after a typing notice.
	 */
	private static final int TYPING_MSG_DURATION = 5000;
	private CustomAdapterInbox adapter;
	/**
	 * True from onCreateView or onResume until onPause; onConversationUpdated reloads only while
	 * it is set.
	 */
	private boolean isInFront = false;
	/**
	 * Conversation chosen for an avatar change, held until the image picker returns.
	 */
	private Conversation selectedConversation;
	/**
	 * Menu item ids set in onCreateContextMenu and compared in onContextItemSelected.
	 */
	private static final int cRemoveConversation = 1001;
	private static final int cChangeConversationName = 1002;
	private static final int cChangeConversationAvatar = 1003;
	/**
	 * When true, the next context menu is the alternative two-item menu and the flag is reset.
	 */
	private boolean showSecondContextMenu = false;
	private ListView list_inbox;
	/**
	 * Set in setScreenViews; used to open conversations.
	 */
	private ContentContainerActivity hostActivity = null;

	/**
	 * Registers the listeners and observers that onPause removes, then reloads so that changes
	 * made while paused appear; the load time is logged.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ConversationChange.add(this);
		isInFront = true;
		DBManager.INSTANCE().addNotifyCustomNameChanged(this);
		long start = System.currentTimeMillis();
		LoadConversations();
		long duration = System.currentTimeMillis() - start;
		Logger.i("performance", "FragmentContentInbox: LoadConversations took "+duration+" milliseconds");
		InternetConnectionReceiver.getObservable().addObserver(this);
		iCryptApp.getObservable().addObserver(this);
	}
	
	/**
	 * Records in the app that the inbox was reached before the base class starts the fragment.
	 */
	@Override
	public void onStart() {		
		Logger.d("Inbox", "The inbox has been shown!");
		iCryptApp.setReachedInbox();
                
		super.onStart();
	}
        
	/**
	 * Undoes every registration made in onResume, so no reload or notice reaches the fragment
	 * while it is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		ConversationChange.remove(this);
		DBManager.INSTANCE().removeNotifyCustomNameChanged(this);
		isInFront = false;
		InternetConnectionReceiver.getObservable().deleteObserver(this);
		iCryptApp.getObservable().deleteObserver(this);
	}
	
	/**
	 * Any custom name change reloads the whole list, whatever account it belongs to.
	 */
	@Override
	public void onCustomNameChanged(String accountName, String newCustomName) {
		LoadConversations();
	}

	/**
	 * The adapter starts over an empty list; LoadConversations fills it on resume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(com.evronex.icrypt.R.layout.fragment_content_inbox, container, false);
		setScreenViews(view);
		usersData = new ArrayList<InboxModel>();
		adapter = new CustomAdapterInbox(getActivity(), usersData);
		isInFront = true;
		return view;
	}

	/**
	 * Exceptions are caught and logged, so a failed load leaves the previous rows on screen.
	 */
	private void LoadConversations()
	{
		try 
		{
                    Logger.e("FragmentContentInbox", "Loading conversations to Inbox.");
                    final Activity activity = getActivity();

                    // After detach getActivity returns null and the load is skipped.
                    if (activity != null) 
                    {
                        Logger.e("FragmentContentInbox", "Calling getConversations...");
                        final List<InboxModel> inbox = DBManager.INSTANCE().getConversations();
                        Logger.e("FragmentContentInbox", "getConversations complete, sorting...");
                        // Row order comes from InboxModel's own comparison.
                        Collections.sort(inbox);
                        Logger.e("FragmentContentInbox", "Sorting complete...");

                        // On tablets the first sorted conversation is opened in the host activity
                        // on every load, before the list is rebound.
                        if (getResources().getBoolean(R.bool.is_tablet)) 
                        {
                            if (!inbox.isEmpty()) 
                            {
                                InboxModel i = inbox.get(0);
                                final Conversation c = Conversation.get(i.getId());

                                // A conversation that Conversation.get cannot find is skipped, and
                                // nothing is opened.
                                if (c != null) 
                                {
                                    hostActivity.showConversation(c.getServerId(), true);
                                }
                            }
                        }
                        
                        Logger.e("FragmentContentInbox", "Before calling UI-thread runnable...");
                        // The adapter and ListView are touched only on the UI thread; the sorted
                        // list is captured as a final local.
                        activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run() 
                        {
                            Logger.e("FragmentContentInbox-Runnable", "Entering runnable...");
                            // A copy is kept, so usersData is a list separate from the one
                            // getConversations returned.
                            usersData = new ArrayList<InboxModel>(inbox);
                            adapter.setData(usersData);
                            list_inbox.setAdapter(adapter);
                            Logger.e("FragmentContentInbox-Runnable", "Checkpoint 1...");
                            adapter.notifyDataSetChanged();
                            Logger.e("FragmentContentInbox-Runnable", "Checkpoint 2...");
                            
                            // Finds the row whose local id matches the displayed conversation's
                            // record id and checks it; for example, if that conversation sorts
                            // third, row 2 is checked. If no row matches, none is checked here.
                            if (getResources().getBoolean(R.bool.is_tablet)) {
                                int targetId = Conversation.getRecordId(CryptPreference.getDisplayedConversation());
                                int index = 0;
                                
                                for (InboxModel i: usersData) 
                                {
                                    if (i.getId() == targetId) 
                                    {
                                        list_inbox.setItemChecked(index, true);
                                        break;
                                    }
                                    
                                    index++;
                                }
                            }
                            
                            Logger.e("FragmentContentInbox-Runnable", "Exiting runnable...");
                        }});
                        Logger.e("FragmentContentInbox", "After calling UI-thread runnable...");
                    }
		}
		catch (Exception e)
		{
                    Logger.printException(e);
                    Logger.e("FragmentContentInbox", "Loading conversations into fragment error:");
                    Logger.printException(e);
		}
	}

	/**
	 * Wires the search box, settings button and list; it throws if the fragment has no activity
	 * yet.
	 */
	private void setScreenViews(View view)
	{
		hostActivity = (ContentContainerActivity)getActivity();
            
                if (hostActivity == null)
                    throw new RuntimeException("FragmentInbox can only be hosted by ContentContainerActivity!");
            
		EditText edt_search = (EditText) view.findViewById(com.evronex.icrypt.R.id.inbox_edt_text);
		edt_search.addTextChangedListener(this);

		TextView inbox_text = (TextView) view.findViewById(com.evronex.icrypt.R.id.inbox_text);
		inbox_text.setTypeface(iCryptApp.getCustomFont());

		ImageButton btn_inbox_setting = (ImageButton) view.findViewById(com.evronex.icrypt.R.id.btn_inbox_setting);
		btn_inbox_setting.setOnClickListener(this);

		list_inbox = (ListView) view.findViewById(com.evronex.icrypt.R.id.list_inbox);
                
                // Single-choice mode is what lets setItemChecked highlight one row on tablets.
                if (getResources().getBoolean(R.bool.is_tablet)) {
                    list_inbox.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                }
                
		// Opens the tapped row by its local conversation id; failures are logged, not thrown.
		list_inbox.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				try
				{
					String userName = usersData.get(position).getUser_name();
					Logger.e("FragmentContentInbox", "Opening conversation. User name:" + userName + ". Time:"+new Date().toString());
					long convLocalId = usersData.get(position).getId();
					hostActivity.showConversation(convLocalId);
				}
				catch (Exception exc)
				{
					Logger.e("FragmentContentInbox", "Opening fragment inbox error");
					Logger.printException(exc);
				}
			}
		});
		// A long press on a row now builds its menu through onCreateContextMenu.
		registerForContextMenu(list_inbox);
	}
	
	/**
	 * The menu's id is used as the row index into usersData, and a row id of 0 is treated as
	 * having no conversation. With no conversation, no branch matches and false is returned.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int position= (int)info.id;
		
		Conversation conversation = null;
		if(usersData.get(position) != null)
		{
			int convID = usersData.get(position).getId();
			if(convID != 0){
				conversation = Conversation.get(convID);
			}
		}
		 
		// Errors raised while building a dialog are logged, and the item still counts as handled.
		try  {
			final Conversation c = conversation;
			if(item.getItemId() == cRemoveConversation && c != null){

				AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
				b.setMessage("Do you want to remove conversation and its messages from all your devices? Your messages on recipients' devices will remain untouched.");
				b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Private conversations are only hidden on this device. Others are deleted
						// locally, and a LeaveConversation call with the server id is queued. Both
						// paths reload the list.
						if(c.getIsPrivate()){
							c.setIsHidden(true);
						}
						else{
							c.delete();
							CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("LeaveConversation") {
								
								@Override
								public boolean call(CommunicationManager.Client client) {
									client.leaveConversation (c.getServerId(), this);	
									return true;
								}
							});
						}
						LoadConversations();
					}
				});			
				b.setNegativeButton("No",null);
				b.create().show();
			}
			else if(item.getItemId() == cChangeConversationName && c != null){
				AlertDialog.Builder b = new AlertDialog.Builder(getActivity());				
				final EditText nameedit = new EditText(getActivity());
				nameedit.setInputType(InputType.TYPE_CLASS_TEXT);
				b.setView( nameedit);
				b.setMessage("Enter the new name for this conversation:");		
				b.setNegativeButton("Cancel", null);
				b.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The name is read when OK is pressed, and empty text is not rejected. The
						// server call is queued before the local name is set and listeners are
						// notified.
						final String newName = nameedit.getText().toString();
						CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("changeConversationName") {
							
							@Override
							public boolean call(CommunicationManager.Client client) {
								client.changeConversationName(c.getServerId(),newName, this);
								return true;
							}
						});
						c.setConversationNameAndNotify(newName);
		            }
				});
				b.show();
			}
			else if(item.getItemId() == cChangeConversationAvatar && c != null){
				// Kept for onActivityResult, which receives the pick under RESULT_LOAD_IMAGE.
				selectedConversation = c;
				Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
				startActivityForResult(i, RESULT_LOAD_IMAGE);
			}
			else{
				return false;
			}
			return true;
		}

		catch (Exception e){
			Logger.printException(e);
			return true;
		}
	}
	
	/**
	 * The picked image is loaded, resized to the large avatar size keeping its aspect ratio,
	 * rounded and PNG-encoded. Those bytes, Base64-encoded, go to the server, and a bitmap decoded
	 * from the same bytes becomes the local avatar.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && data != null)
		{
			Uri selectedImage = data.getData();
			// The conversation is taken now: the queued call runs later, when the field may name
			// another one, and a screen made anew while the picker was open has none.
			final Conversation conversation = selectedConversation;

			if(selectedImage != null && conversation != null) {
				try 
				{
					Bitmap bitmap =	MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);
					Bitmap newBitmap = BitmapHelper.getRoundedBitmap(BitmapHelper.resizeBitmapKeepingAspectRatio(bitmap, iCryptApp.getLargeAvatarSize(), iCryptApp.getLargeAvatarSize(), true));

					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument of 100 has no effect on the output.
					newBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					final byte[] avatarByteData = stream.toByteArray();

					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decoding the encoded bytes gives the local avatar the same pixels that were
					// sent.
					Bitmap newAvatar = BitmapFactory.decodeByteArray(avatarByteData, 0, avatarByteData.length,options);

					CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("changeConversationAvatar") {
						@Override
						public boolean call(CommunicationManager.Client client) {
							client.changeConversationAvatar(conversation.getServerId(), Base64.encode(avatarByteData), this);
							return true;}});
					conversation.setAvatarAndNotify(newAvatar);
				} 
				catch (OutOfMemoryError e) {
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
					dlgAlert.setMessage("Image is too large. Please pick smaller image.");
					dlgAlert.setTitle("iCrypt");
					dlgAlert.setPositiveButton("OK", null);
					dlgAlert.setCancelable(true);

					dlgAlert.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{

						}
					});
					dlgAlert.create().show();
				}
				catch (FileNotFoundException e) {
					Logger.printException(e);
				} catch (IOException e) {
					Logger.printException(e);
				}
			}
		}
	}
        
	/**
	 * The alternative menu's items take the clicked view's id as their item id, not one of the
	 * three option ids.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		if(showSecondContextMenu){
			showSecondContextMenu = false;
			menu.setHeaderTitle("This is a PRO Feature. Do you want to buy it?");
			menu.add(0, v.getId(), 0, getResources().getString(R.string.go_pro));
			menu.add(0, v.getId(), 0, getResources().getString(R.string.remove_only_from_my_devices));
		}
		else{
			menu.setHeaderTitle("Options");
			menu.add(0, cChangeConversationName, 0, "Conversation Name");
			menu.add(0, cChangeConversationAvatar, 0, "Conversation Avatar");
			menu.add(0, cRemoveConversation, 0, "Remove conversation");
		}
	}
        
	/**
	 * No arguments are set; the fragment loads everything itself on resume.
	 */
	public static Fragment newInstance(){
		
		FragmentContentInbox inbox = new FragmentContentInbox();
		return inbox;
	}

	/**
	 * Only the settings button is handled; it opens SettingContainerActivity.
	 */
	@Override
	public void onClick(View clickViews)
	{
		switch (clickViews.getId()) {
		case com.evronex.icrypt.R.id.btn_inbox_setting:
			Intent setting_intent = new Intent(getActivity(), SettingContainerActivity.class);
			startActivity(setting_intent);
			break;
		default:
			break;
		}
	}

	/**
	 * A two-step dialog: the delete button closes the first dialog and opens a confirmation. Yes
	 * removes the row only from the in-memory list and binds a newly built adapter, leaving the
	 * adapter field as it was.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, final int position, long id)
	{
		final Dialog dialog_popup = new Dialog(getActivity());
		dialog_popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_popup.setContentView(com.evronex.icrypt.R.layout.inbox_dialog);

		Button btn_delete_conversation = (Button) dialog_popup.findViewById(com.evronex.icrypt.R.id.btn_delete_conversation);
		btn_delete_conversation.setOnClickListener(new View.OnClickListener() {

			public void onClick(View clickView) 
			{
				dialog_popup.dismiss();

				final Dialog confirmation = new Dialog(getActivity());
				confirmation.requestWindowFeature(Window.FEATURE_NO_TITLE);
				confirmation.setContentView(R.layout.delete_conversation_confirmation);

				Button btn_delete_yes = (Button) confirmation.findViewById(R.id.btn_delete_yes);
				Button btn_delete_no = (Button) confirmation.findViewById(R.id.btn_delete_no);

				btn_delete_yes.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						confirmation.dismiss();
						// The row position was captured at the long press, when the dialog was
						// built.
						usersData.remove(position);
						CustomAdapterInbox adapter = new CustomAdapterInbox(getActivity(), usersData);
						list_inbox.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				});
				btn_delete_no.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						confirmation.dismiss();
					}
				});

				confirmation.show();
			}
		});
		dialog_popup.show();
		return true;
	}
	
	/**
	 * Connection and app notices arrive here while the fragment is resumed but change nothing.
	 */
	@Override
	public void update(Observable observable, Object object) {
	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
	}

	@Override
	public void onMessageAddedOrUpdated(String messageServerId) {
	}

	/**
	 * Reloads the whole list whatever the conversation id, and only while the fragment is in
	 * front.
	 */
	@Override
	public void onConversationUpdated(String conversationId) {
		if(isInFront){
			LoadConversations();
		}
	}

	/**
	 * Each notice gets its own one-shot Timer. If notices come at 0 and 3000 ms, the first timer
	 * still fires at 5000 ms and calls removeUserTypingConv for the same id, before the second
	 * timer fires at 8000 ms.
	 */
	@Override
	public void onUserIsTyping(String username, final String conversationId) {
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				adapter.addUserTypingConv(conversationId);
				adapter.notifyDataSetChanged();
				Timer timer = new Timer();
				timer.schedule(new TypingTimerTask(conversationId, timer),TYPING_MSG_DURATION);}});
	}

	// Clears the typing indicator of a conversation once the typing period has passed.
	private class TypingTimerTask extends TimerTask{

		/**
		 * Id whose typing mark the task clears.
		 */
		private String conversationId;
		/**
		 * The timer that scheduled this task, kept so that run can cancel it.
		 */
		private Timer timer;

		public TypingTimerTask(String conversationId, Timer timer){
			this.conversationId = conversationId;
			this.timer = timer;
		}

		@Override
		public void run() {
			// The task runs once: its timer's thread is ended with it.
			timer.cancel();
			// Timer callbacks run on a background thread, so adapter changes are posted to the UI
			// thread; once the fragment is detached there is nothing to clear.
			Activity activity = getActivity();
			if (activity == null)
				return;
			activity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					adapter.removeUserTypingConv(conversationId);
					adapter.notifyDataSetChanged();}});
		}
	}

}
