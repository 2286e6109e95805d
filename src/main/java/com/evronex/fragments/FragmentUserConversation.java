/*
 * Shows one conversation's messages and lets the user type and send text with a chosen
 * self-destruct time, attach a photo or location, and delete messages. setConversationArgs turns a
 * local conversation id into the server id and loads the member list. The send path, the
 * attachment intents, the header and the last-seen line all read that list. onConversationUpdated
 * rebuilds the message list from Conversation and applies a one-shot scroll target held in
 * scrollPosition. Between onResume and onPause the fragment listens for conversation changes,
 * custom-name changes and two Observables, and the unsent draft is saved per conversation through
 * iCryptApp.
 */
package com.evronex.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evronex.adapter.ChatListAdapter;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import com.evronex.broadcastreceivers.InternetConnectionReceiver;
import com.evronex.client.Logger;
import com.evronex.common.BitmapHelper;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.common.ExceptionHandler;
import com.evronex.common.ProgressDialogPrompt;
import com.evronex.emotions.EmoticonsGridAdapter;
import com.evronex.icrypt.AttachmentImageActivity;
import com.evronex.icrypt.AttachmentMapActivity;
import com.evronex.icrypt.Buy;
import com.evronex.icrypt.ContentContainerActivity;
import com.evronex.icrypt.ConversationInfo;
import com.evronex.icrypt.DlgSelectSelfDestructTime;
import com.evronex.icrypt.R;
import com.evronex.icrypt.iCryptApp;
import com.evronex.icrypt.utility.Utility;
import com.evronex.listeners.ConversationChange;
import com.evronex.models.ClientModel;
import com.evronex.models.Contact;
import com.evronex.models.Conversation;
import com.evronex.models.Message;
import com.evronex.models.MessageID;
import com.evronex.models.NetworkStatusModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class FragmentUserConversation extends Fragment implements View.OnClickListener, View.OnTouchListener, EmoticonsGridAdapter.KeyClickListener, ConversationChange.Listener, Observer, DBManager.OnCustomNameChanged {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int cTakePhotoCode = 0;
	private static final int cLoadImageCode = 1;
	private static final int cCustomSelfDestructTimeCode = 2;
	
	/**
	 * Durations in seconds. Expiration menu items use cBaseSendTime plus a number of seconds as
	 * their id, so the seconds can be read back from the id. cMaxSendTime is 100000 + 86400 * 14 =
	 * 1309600, the highest id in that range.
	 */
	static final int cOneMinute = 60;
	static final int cOneHour = cOneMinute * 60;
	static final int cOneDay = cOneHour * 24;
	static final int cBaseSendTime = 100000;
	static final int cMaxSendTime = cBaseSendTime + cOneDay * 14;
	
	/**
	 * Static, so it is shared by every instance; it is read once from preferences when the class
	 * loads and then replaced by each positive value the custom-time dialog returns.
	 */
	private static int lastCustomSelfDestructTime = CryptPreference.getSelfDestructSeconds();
	private RelativeLayout conversation_back;
	private EditText content;
	private ChatListAdapter mAdapter;
	private ListView chatList;
	/**
	 * File Uri created by takePhoto before the camera starts; read back when the cTakePhotoCode
	 * result arrives.
	 */
	private Uri lastPhotoPath;
	private TextView unreadCountView;
	/**
	 * One-shot scroll target for the next refresh. Null keeps the current position, an in-range
	 * index selects that row, and -1 or any other out-of-range value selects the last row. It
	 * starts at -1, so the first refresh jumps to the newest message.
	 */
	private Integer scrollPosition = -1;
	RelativeLayout main_layout;
	ImageButton menubar;
	TextView txt_user_name, last_seen;
	Button btn_post_message;
	CheckBox btn_add_items;
	/**
	 * Time in milliseconds of the latest remote typing event; TypingTimerTask compares it with the
	 * clock to decide when to hide the indicator.
	 */
	private long lastTyping = 0;
	private String conversationId = null;
	private boolean isGroupConversation = false;
	/**
	 * True while the typing indicator is shown and its timer is running, so repeated typing events
	 * only refresh lastTyping.
	 */
	boolean isTyping = false;
	/**
	 * Requested size passed to the sampled decode of the typing avatar.
	 */
	private int imageTypingHeight = 65;
	private int imageTypingWidth = 65;
	private static final int typingShowMilliseconds = 5000;
	private boolean isInFront = false;
	/**
	 * Raised while the draft is restored programmatically, so the text watcher does not report
	 * that the local user is typing.
	 */
	private boolean disableShowUserIsTyping = false;
	boolean openAttachment = false;
	/**
	 * Chooses which menu onCreateContextMenu builds for a message row: 0 gives "Options", 1 gives
	 * the removal choices, and 2 gives the pro prompt before it resets itself to 0.
	 */
	int contextMenuStep = 0;
	int contextViewId = 0;
	boolean doDeleteMessage = false;
	/**
	 * One participant from the conversation's participant list. id is the local contact id, which
	 * is sent as the recipient id, userName is matched against name-change and blocking lookups,
	 * and customName is the display name.
	 */
	private class ConversationMember {
		public String contact_identifier;
		public long id;
		public String userName;
		public String customName;
	}
	/**
	 * Rebuilt by setConversationArgs in participant order. Entry 0 supplies the attachment intents
	 * and the last-seen lookup.
	 */
	List<ConversationMember> members = new ArrayList<ConversationMember>();
	
	/**
	 * Uses the conversation's own name when it has one. Otherwise the members' custom names are
	 * joined by Utility.groupConversationMembers, and that is also the case when the conversation
	 * cannot be found.
	 */
	private String getDisplayNameString() {
		Conversation c = Conversation.get(conversationId);
		String conversationName;
		if (c == null || c.getConversationName() == null) {
			List<String> list = new ArrayList<String>();
			for (ConversationMember m : members)
				list.add(m.customName);
			conversationName = Utility.groupConversationMembers(list);
		} else
			conversationName = c.getConversationName();
		return conversationName;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the first message list before any view exists. Message proxies whose get()
		// returns null are skipped. Any exception is only logged, which can leave mAdapter null,
		// so the later refresh code checks it.
		super.onCreate(savedInstanceState);
		try {
			if (getArguments() != null)
				setConversationArgs(getArguments());
			List<Message> messages = new LinkedList<Message>();
			Conversation c = Conversation.get(conversationId);
			if (c != null) {
				for (Conversation.MessageProxy p : c.getMessages()) {
					Message m = p.get();
					if (m != null)
						messages.add(p.get());
				}
				updateMessagesFromSameContact(messages);
			}
			mAdapter = new ChatListAdapter(getActivity(), messages, getActivity());
			// Monitoring started here is stopped in onDestroy.
			mAdapter.startMonitoring(FragmentUserConversation.this);
			isInFront = true;
		} catch (Exception e) {
			Logger.printException(e);
			Logger.e("FragmentUserConversation", "Creating Conversation activity error");
			Logger.printException(e);
		}
	}

	@Override
	public void onDestroy() {
		if (mAdapter != null)
			mAdapter.stopMonitoring();
		super.onDestroy();
	}

	/**
	 * Saves the draft under the current conversation before switching. The "conversation_id"
	 * argument is a local id. A value of 0 or less clears the selection, and any other value must
	 * map to a conversation with a server id, or a RuntimeException is thrown.
	 */
	public void setConversationArgs(Bundle args) {
		if (conversationId != null && content != null)
			iCryptApp.setUnsentText(conversationId, content.getText().toString());
		long convLocalId = args.getLong("conversation_id");
		if (convLocalId <= 0) {
			conversationId = null;
			updateContent();
		} else {
			// The local id is narrowed from long to int for the lookup.
			Conversation c = Conversation.get((int) convLocalId);
			if (c != null)
				conversationId = c.getServerId();
			if (conversationId == null || conversationId.isEmpty())
				throw new RuntimeException("conversationId must be set before FragmentUserConversation.setConversationArgs is called");
			isGroupConversation = !Conversation.getIsPrivate(conversationId);
			// Each participant username is mapped to a local contact id, and then to the contact
			// record that supplies the identifier and names.
			members.clear();
			for (String username : Conversation.get(conversationId).getParticipants()) {
				ConversationMember member = new ConversationMember();
				member.id = DBManager.INSTANCE().getContactIdByUserName(username);
				Contact contact = DBManager.INSTANCE().getContactDataByLocalId((int) member.id);
				member.contact_identifier = contact.getContactId();
				member.userName = contact.getUserName();
				member.customName = contact.getDisplayName();
				members.add(member);
			}
			// Only runs when the view already exists; onCreateView restores the draft in the other
			// case. The cursor is placed after the restored text.
			if (content != null) {
				disableShowUserIsTyping = true;
				String s = iCryptApp.getUnsentText(conversationId);
				content.setText(s);
				content.setSelection(s.length());
				disableShowUserIsTyping = false;
			}
			if (members.size() < 1)
				Logger.e("FragmentUserConversation", "PANIC: setConversationArgs found no members!");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the layout and wires every control. The adapter built in onCreate is attached
		// here.
		View view = inflater.inflate(R.layout.dlg_user_conversation_screen_, container, false);
		Typeface custom_font = iCryptApp.getCustomFont();
		
		main_layout = (RelativeLayout) view.findViewById(R.id.main_layout);
		menubar = (ImageButton) view.findViewById(R.id.menubar);
		menubar.setOnClickListener(this);
		txt_user_name = (TextView) view.findViewById(R.id.txt_user_name);
		txt_user_name.setTypeface(custom_font);
		last_seen = (TextView) view.findViewById(R.id.last_seen);
		last_seen.setTypeface(custom_font, Typeface.ITALIC);
		conversation_back = (RelativeLayout) view.findViewById(R.id.conversation_back);
		// The back control works only on phones; on tablets it is made invisible.
		if (!getResources().getBoolean(R.bool.is_tablet)) {
			conversation_back.setOnTouchListener(this);
		} else {
			conversation_back.setVisibility(View.INVISIBLE);
		}

		content = (EditText) view.findViewById(R.id.edittext_chat_message);
		// An empty field switches to italic. The send button is enabled only while there is text.
		// Each change reports typing for the current conversation unless a restore is in progress.
		content.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (TextUtils.isEmpty(s.toString()))
					content.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
				else
					content.setTypeface(Typeface.DEFAULT);
				btn_post_message.setEnabled(!s.toString().isEmpty());
				Logger.e("FragmentUserConversation", "Typing message. Conversation ID:" + conversationId);
				if (!disableShowUserIsTyping)
					CommunicationManager.INSTANCE().userIsTyping(conversationId);				
			}
		});
		
		btn_post_message = (Button) view.findViewById(R.id.btn_post_message);
		btn_post_message.setOnTouchListener(this);
		btn_post_message.setOnClickListener(this);
		btn_post_message.setEnabled(content.getText().length() == 0);
		// A long press on the send button opens the expiration menu, while a plain click sends
		// with the default time.
		registerForContextMenu(btn_post_message);
		chatList = (ListView) view.findViewById(R.id.chat_list);
		chatList.setAdapter(mAdapter);
		// With TRANSCRIPT_MODE_NORMAL the list follows new rows only while its last row is
		// visible.
		chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		registerForContextMenu(chatList);

		btn_add_items = (CheckBox) view.findViewById(R.id.btn_add_items);
		btn_add_items.setEnabled(true);
		// The checkbox is unchecked again at once and serves only to open the attachment context
		// menu.
		btn_add_items.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAttachmentButtonClick();
			}
		});
		registerForContextMenu(btn_add_items);		
		
		if (conversationId != null) {
			disableShowUserIsTyping = true;
			String s = iCryptApp.getUnsentText(conversationId);
			content.setText(s);
			content.setSelection(s.length());
			disableShowUserIsTyping = false;
		}
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after the view exists, because updateContent returns early while getView() is null.
		updateContent();
	}
	
	@Override
	public void onCustomNameChanged(String accountName, String newCustomName) {
		for (ConversationMember i : members)
			if (accountName.contentEquals(i.userName)) {
				i.customName = newCustomName;
				txt_user_name.setText(getDisplayNameString());
				break;
			}
	}
	
	/**
	 * Sets which controls are visible and enabled for the current conversation, then refreshes the
	 * message list. Any exception is only logged.
	 */
	public void updateContent() {
		try {			
			if (getView() == null)
				return;
			// Looked up here for onConversationUpdated, which reads it on phones.
			unreadCountView = (TextView)getView().findViewById(R.id.text_time);
			menubar.setVisibility(Conversation.getIsPrivate(conversationId)?View.GONE:View.VISIBLE);
			if (conversationId != null) {
				if (isGroupConversation)
					last_seen.setText(String.valueOf(members.size() + 1) + " participants in conversation");
				// If every member is blocked, the input row is hidden and the blocked notice is
				// shown. With an empty member list the flag stays true, so the input is hidden as
				// well.
				boolean allRecipientsBlocked = true;
				for (ConversationMember m : members)
					if (!DBManager.INSTANCE().isContactBlocked(m.userName)) {
						allRecipientsBlocked = false;
						break;
					}
				btn_add_items.setVisibility(allRecipientsBlocked?View.GONE:View.VISIBLE);
				btn_add_items.setEnabled(true);
				content.setVisibility(allRecipientsBlocked?View.GONE:View.VISIBLE);
				content.setEnabled(true);
				btn_post_message.setVisibility(allRecipientsBlocked?View.GONE:View.VISIBLE);
				getView().findViewById(R.id.blocked).setVisibility(allRecipientsBlocked?View.VISIBLE:View.GONE);
			} else {
				// No conversation selected: the controls stay visible but disabled.
				txt_user_name.setText("(No conversation selected)");
				last_seen.setText("");
				btn_add_items.setVisibility(View.VISIBLE);
				btn_add_items.setEnabled(false);
				content.setVisibility(View.VISIBLE);
				content.setEnabled(false);
				btn_post_message.setVisibility(View.VISIBLE);
				btn_post_message.setEnabled(false);
				getView().findViewById(R.id.blocked).setVisibility(View.GONE);
			}
			onConversationUpdated(conversationId);
		} catch (Exception e) {
			Logger.printException(e);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v == btn_post_message) {
		    menu.setHeaderTitle("Expiration time");
		    menu.add(0, cBaseSendTime + cOneMinute, 0, "1 minute");
		    menu.add(0, cBaseSendTime + cOneHour / 2, 0, "30 minutes");
		    menu.add(0, cBaseSendTime + cOneHour * 6, 0, "6 hours");
		    menu.add(0, cBaseSendTime + cOneDay, 0, "1 day");
		    menu.add(0, cMaxSendTime, 0, "14 days");
		    menu.add(0, cBaseSendTime + 1, 0, "Custom");
		} else if (v == btn_add_items) {
		    menu.setHeaderTitle("Attachment");
		    menu.add(0, R.id.take_pic, 0, "Take a Photo");
		    menu.add(0, R.id.add_photo, 0, "Gallery");
		    menu.add(0, R.id.add_location, 0, "Send Location");
		} else if (contextMenuStep == 2) {
			contextMenuStep = 0;
			menu.setHeaderTitle("This is a PRO Feature. Do you want to buy it?");
			menu.add(0, v.getId(), 0, getResources().getString(R.string.go_pro));
			menu.add(0, v.getId(), 0, getResources().getString(R.string.remove_only_from_my_devices));
		} else if (contextMenuStep == 1) {
			contextViewId = v.getId();
			menu.setHeaderTitle("How do you want to remove?");
			menu.add(0, contextViewId, 0, getResources().getString(R.string.only_from_my_devices));
			menu.add(0, contextViewId, 0, getResources().getString(R.string.from_all_recipients));
		} else {
			contextViewId = v.getId();
			menu.setHeaderTitle("Options");
			menu.add(0, contextViewId, 0, getResources().getString(R.string.delete_message));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Expiration items carry cBaseSendTime + seconds as their id; 1 second stands for "Custom"
		if (item.getItemId() >= cBaseSendTime && item.getItemId() <= cMaxSendTime) {
			// For example, "30 minutes" has id 101800, so time is 1800. The value 1 means
			// "Custom".
			final int time = item.getItemId() - cBaseSendTime;
			// Choosing the current default time sends straight away. Any other choice must pass
			// Buy.ask first. On success, "Custom" opens the time dialog seeded with the last
			// custom value and any other choice sends with it. On failure, the message goes out
			// with the default time.
			if (time != 0 && time != CryptPreference.getSelfDestructSeconds())
				Buy.ask(new Buy.OnBuy(){
					@Override
					public void onSuccess() {
						if (time == 1) {
							Intent intent = new Intent(getActivity(), DlgSelectSelfDestructTime.class);
							intent.putExtra("value", lastCustomSelfDestructTime);
							startActivityForResult(intent, cCustomSelfDestructTimeCode);
						} else
							sendMessage(time);
					}

					@Override
					public void onFailure() {
						Toast.makeText(iCryptApp.getCurrentActivity(), "Sending with default self-destruct time.", Toast.LENGTH_LONG).show();
						sendMessage();
					}
				});
			else
				sendMessage();
		} else
			switch (item.getItemId()) {
			case R.id.take_pic:
				openAttachment = true;
				takePhoto();
				break;
			
			case R.id.add_photo:
				openAttachment = true;
				// Gallery pick; the chosen image Uri comes back under cLoadImageCode.
				Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, cLoadImageCode);
				break;
				
			case R.id.add_location:
				openAttachment = true;
				// The map screen is given the first member's identifier and name together with the
				// conversation id.
				Intent mapAttachmentScreen = new Intent(getActivity(), AttachmentMapActivity.class);
				mapAttachmentScreen.putExtra("id", members.get(0).contact_identifier);
				mapAttachmentScreen.putExtra("user_name", members.get(0).customName);
				mapAttachmentScreen.putExtra("conversation_id", conversationId);
				startActivity(mapAttachmentScreen);
				break;
				
			default:
				// Only the "delete message" title is acted on here. After Buy.ask succeeds, the
				// row's menu id is used as the adapter position and the message is deleted locally
				// and on the server. Exceptions in this branch are swallowed.
				try {
					if (TextUtils.equals(item.getTitle(), getResources().getString(R.string.delete_message))) {
						Buy.ask(new Buy.OnBuy(){
							@Override
							public void onSuccess() {
								AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
								contextMenuStep = 0;
								doDeleteMessage = false;
								int position = (int) info.id;
								if (mAdapter.getItem(position) != null) {
									MessageID id = ((Message) mAdapter.getItem(position)).id(); 
									deleteMessage(id, true);
								}
							}
						});
					}
				} catch (Exception e) {}
		}
		// Always reports the item as handled.
		return true;
	}
	
	/**
	 * Saves the first visible row, so the next refresh returns to it instead of jumping to the
	 * end.
	 */
	public void deleteMessage(MessageID id, boolean deleteFromServer){
		scrollPosition = chatList.getFirstVisiblePosition();
		CommunicationManager.INSTANCE().deleteMessage(id, deleteFromServer);
	}

	/**
	 * Sends with the self-destruct time from preferences.
	 */
	private void sendMessage() {
		sendMessage(CryptPreference.getSelfDestructSeconds());
	}
	
	/**
	 * Sends the current text to every member id in list order. Empty text does nothing, and a
	 * missing conversation throws. The send runs on a new thread, and the MessageID doubles as the
	 * lock that orders the progress dialog against completion.
	 */
	private void sendMessage(final int selfDestructSeconds) {
		if (TextUtils.isEmpty(content.getText().toString()))
			return;
		final Activity a = getActivity();
		final String messageText = content.getText().toString();
		// Create a list of recipients
		if (conversationId == null || conversationId.isEmpty()) {
			Logger.e("FragmentUserConversation.onClick", "conversationId not set");
			throw new RuntimeException("FragmentUserConversation: conversationId not set!");
		}
		final long[] recipientIDs = new long[members.size()];
		for (int n = 0; n != members.size(); n++)
			recipientIDs[n] = members.get(n).id;

		final MessageID id = MessageID.create(conversationId);
		new Thread(new Runnable() {
			boolean showingProgress = false;
			boolean done = false;
			@Override
			public void run() {
				Timer t = new Timer();
				// If the send is still running after 500 ms, the progress dialog is shown. The
				// done flag stops a show that was already posted when the send finished first.
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						a.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								synchronized (id) {
									if (!done) {
										showingProgress = true;
										ProgressDialogPrompt.displayDialog(a,"Sending...");
										ProgressDialogPrompt.showDialog();
									}
								}
							}
						});
					}
				}, 500);
				iCryptApp.event("send", "text");
				CommunicationManager.INSTANCE().sendMessageToContact(id, messageText, recipientIDs, 
						FragmentUserConversation.this.getActivity(), null, selfDestructSeconds);
				// Cancelling the timer stops a dialog that has not been posted yet. On the UI
				// thread the field is then cleared, and the dialog is dismissed only if it was
				// shown.
				t.cancel();
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (id) {
							done = true;
							content.setText("");
							if (showingProgress)
								ProgressDialogPrompt.dismissDialog();
						}
					}
				});
			}
		}).start();
	}
	
	@Override
	public void onClick(View clickView) {
		if (clickView == btn_post_message) 
			sendMessage();
		else if (clickView == menubar) {
			Intent i = new Intent(getActivity(),ConversationInfo.class);
			i.putExtra("conversation_id", conversationId);
			getActivity().startActivity(i);
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View clickview, MotionEvent arg1) {
		if (clickview == conversation_back) {
			if (!getResources().getBoolean(R.bool.is_tablet)) {
				Intent upIntent = new Intent(getActivity(), ContentContainerActivity.class);
				NavUtils.navigateUpTo(getActivity(), upIntent);
				getActivity().finish();
			}
		}
		
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		ConversationChange.add(this);
		DBManager.INSTANCE().addNotifyCustomNameChanged(this);		
		isInFront = true;
		onConversationUpdated(conversationId);
		iCryptApp.setapplicationActiveStatus(true);
		InternetConnectionReceiver.getObservable().addObserver(this);
		iCryptApp.getObservable().addObserver(this);
		if (InternetConnectionReceiver.checkInternetConnection(getActivity()) == false)
			showCustomViewCrouton(getResources().getString(R.string.internet_connection_lost));
		// Taken now: the user may leave the screen before the check ends, and the notice is then
		// not shown.
		final Activity activity = getActivity();
		Thread checkServer = new Thread(new Runnable() {
			@Override
			public void run() {
				// This sets the process-wide default handler, not one for this thread alone.
				Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				if (!CommunicationManager.INSTANCE().isServerWorking())
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isAdded())
								showCustomViewCrouton(getResources().getString(R.string.server_connection_lost));
						}
					});
			}
		}, "checkServerWorkingStatus");
		checkServer.start();
		updateContent();
	}

	@Override
	public void onPause() {
		super.onPause();
		iCryptApp.setUnsentText(conversationId, content.getText().toString());
		ConversationChange.remove(this);
		DBManager.INSTANCE().removeNotifyCustomNameChanged(this);
		isInFront = false;
		iCryptApp.setapplicationActiveStatus(false);
		InternetConnectionReceiver.getObservable().deleteObserver(this);
		iCryptApp.getObservable().deleteObserver(this);
		if (openAttachment)
			openAttachment = false;
	}
	
	private void hideCrouton() {
		Crouton.cancelAllCroutons();
	}
	
	/**
	 * The checkbox state is reset before its attachment menu opens.
	 */
	private void onAttachmentButtonClick() {
		btn_add_items.setChecked(false);
		btn_add_items.showContextMenu();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (requestCode==cTakePhotoCode && resultCode==Activity.RESULT_OK) {
				openAttachment = true;
				Intent imageAttach = new Intent(getActivity(), AttachmentImageActivity.class);
				imageAttach.putExtra("id", members.get(0).contact_identifier);
				imageAttach.putExtra("user_name", members.get(0).customName);
				imageAttach.putExtra("conversation_id", conversationId);
				imageAttach.putExtra("uri", lastPhotoPath.toString());
				startActivity(imageAttach);
			} else if (requestCode == cLoadImageCode && resultCode == Activity.RESULT_OK && null != data) {
				openAttachment = true;
				Uri selectedImage = data.getData();
				Intent imageAttach = new Intent(getActivity(), AttachmentImageActivity.class);
				imageAttach.putExtra("id", members.get(0).contact_identifier);
				imageAttach.putExtra("user_name", members.get(0).customName);
				imageAttach.putExtra("conversation_id", conversationId);
				imageAttach.putExtra("uri", selectedImage.toString());
				startActivity(imageAttach);
			} else if (requestCode == cCustomSelfDestructTimeCode && resultCode == Activity.RESULT_OK) {
				int value = data.getExtras().getInt("value", 0);
				if (value > 0) {
					lastCustomSelfDestructTime = value;
					sendMessage(value);
				}
			}
		} catch (Exception e) {
			Logger.printException(e);
			Logger.e("FragmentUserConversation", "Saving photo error");
			Logger.printException(e);
		}
	}
	
	@SuppressLint("InflateParams")
	private void showCustomViewCrouton(String croutonText) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.connect_lost_layout, null);
		TextView text = (TextView) view.findViewById(R.id.crouton_text);
		text.setText(croutonText);

		Toast toast = new Toast(getActivity());
		toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.TOP, 0, 0);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void keyClickedIndex(String index) {
	}


	/**
	 * Makes sure Pictures/mr.crypt/ exists and creates an empty UUID-named .png file there. Its
	 * file Uri is passed as EXTRA_OUTPUT so the camera writes into it, and it is kept in
	 * lastPhotoPath for the result.
	 */
	private void takePhoto() {
		try {
			String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/mr.crypt/";
			File newdir = new File(dir);
			if (!newdir.exists())
				newdir.mkdirs();
			UUID guid = UUID.randomUUID();
			String photoPath = dir + guid.toString() + ".png";
			
			File newfile = new File(photoPath);
			newfile.createNewFile();
			lastPhotoPath = Uri.fromFile(newfile);
			
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, lastPhotoPath);
			startActivityForResult(cameraIntent, cTakePhotoCode);
		} catch (IOException e) {
			Logger.printException(e);
			Logger.e("FragmentUserConversation", "Making photo error");
			Logger.printException(e);
		}
	}

	@Override
	public void onConversationUpdated(final String conversationId) {
		try {
			Logger.d("FragmentUserConversation.onConversationUpdated", "Refreshing list of messages, conversation ID " + conversationId);
			Logger.e("FragmentUserConversation", "Refreshing list of messages. Conversation ID: " + conversationId + ". Time: " + new Date().toString());

			if (!getResources().getBoolean(R.bool.is_tablet)) {
				long unreadCount = 0;
				for (Conversation c : Conversation.all())
					unreadCount += c.getUnreadMessageCount();
				if (unreadCount == 0)
					unreadCountView.setVisibility(View.INVISIBLE);
				else {
					unreadCountView.setVisibility(View.VISIBLE);
					unreadCountView.setText(String.valueOf(unreadCount));
				}
			}			
			
			String tmpLastTime;
			if (members.size() == 1) {
				tmpLastTime = DBManager.INSTANCE().getContactLastActivityByName(members.get(0).userName);
				Logger.d("FragmentUserConversation", "members.size() == 1, tmpLastTime is '"+tmpLastTime+ "'");
				tmpLastTime = DBManager.INSTANCE().formatLastActivityDate(tmpLastTime);
				Logger.d("FragmentUserConversation", "converted tmpLastTime is '"+tmpLastTime+ "'");
			}
			else {
				tmpLastTime = "";
				Logger.d("FragmentUserConversation", "members.size() == "+members.size()+", tmpLastTime is ''");
			}
			final String lastTime = tmpLastTime;

			if (!isGroupConversation && last_seen != null)
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Logger.d("FragmentUserConversation", "setting displayed lastTime for contact '"+members.get(0).userName+"' to '"+lastTime+"'");
							last_seen.setText(lastTime);
						} catch (Exception e) {
							Logger.e("FragmentUserConversation", "Updating messages on UI error");
							Logger.printException(e);
						}
					}
				});			
			
			if (conversationId == null || conversationId.contentEquals(this.conversationId)) {
				txt_user_name.setText(getDisplayNameString());
				
				if (conversationId != null) {
					this.conversationId = conversationId;
					if (getActivity() != null)
						try {
							Conversation c = Conversation.get(conversationId);
							final List<Message> messages = new LinkedList<Message>();
							for (Conversation.MessageProxy p : c.getMessages()) {
								Message m = p.get();
								if (m != null)
									messages.add(p.get());
							}
							
							updateMessagesFromSameContact(messages);
							// The target is read once and cleared, so later refreshes keep the
							// position unless something sets it again. For example, -1 with 20
							// rows selects row 19, while 5 selects row 5.
							final Integer scrollTo = scrollPosition;
							scrollPosition = null;
							// The list is built on the calling thread, and the adapter is swapped
							// on the UI thread.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (mAdapter != null) {
										mAdapter.updateMessages(messages);
										mAdapter.notifyDataSetChanged();
										if (chatList == null || scrollTo == null)
											return;
										if (scrollTo >= 0 && scrollTo < mAdapter.getCount())
											chatList.setSelection(scrollTo);
										else
											chatList.setSelection(mAdapter.getCount() - 1);
										Logger.d("onConversationUpdated", "Scrolling to position " + Integer.toString(scrollTo));
									}
								}
							});
						} catch (Exception e) {
							Logger.printException(e);
						}
				}
				Logger.d("FragmentUserConversation.onConversationUpdated", "Refresh complete");
			}
		} catch (Exception e) {
			Logger.e("FragmentUserConversation", "Refreshing UI error");
			Logger.printException(e);
		}
	}
	
	@Override
	public void onMessageAddedOrUpdated(String messageServerId) {
		if (isInFront) {
			int last = chatList.getLastVisiblePosition();
			int count = mAdapter.getCount();
			if (last == count - 1)
				scrollPosition = -1;
		}
	}
	
	@Override
	public void onUserIsTyping(final String username, String conversationId) {
		if (conversationId.equals(this.conversationId)) {
			lastTyping = System.currentTimeMillis();
			if (!isTyping) {
				final Timer timer = new Timer();
				isTyping = true;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The view is gone, so the unused timer is cancelled to end its thread.
						if (getView() == null) {
							timer.cancel();
							isTyping = false;
							return;
						}
						ImageView image = (ImageView) getView().findViewById(R.id.typingImage);
						TextView avatar = (TextView) getView().findViewById(R.id.typing_avatar);
						
						String contactServerId = DBManager.INSTANCE().getContactServerIdByUserName(username);					
						byte[] avatarImage = DBManager.INSTANCE().getAvatarByContactServerId(contactServerId, true);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPurgeable = true;
						// The stored avatar bytes are decoded at the typing-image size and
						// rounded. If decoding gives no bitmap, the image view keeps its previous
						// content.
						Bitmap bmp = BitmapHelper.decodeSampledBitmapFromBytes(avatarImage, 0, avatarImage.length, imageTypingWidth, imageTypingHeight);
						if (bmp != null){
							bmp = BitmapHelper.getRoundedBitmap(bmp);
							image.setImageBitmap(bmp);
						}
						
						image.setVisibility(View.VISIBLE);
						avatar.setVisibility(View.GONE);
						getView().findViewById(R.id.chat_user_typing_container).invalidate();
						TextView typing = (TextView) getView().findViewById(R.id.typingText);
						if (typing.getVisibility() != View.VISIBLE)
							typing.setVisibility(View.VISIBLE);
						// Checks every 500 ms, starting 500 ms from now.
						timer.schedule(new TypingTimerTask(timer), 500, 500);
					}
				});
			}
		}
	}
	
	/**
	 * Hides the typing indicator after more than 5000 ms without a new event. Because of the 500
	 * ms check interval, it disappears between 5.0 and 5.5 s after the last event.
	 */
	private class TypingTimerTask extends TimerTask {
		private final Timer timer;

		TypingTimerTask(Timer timer) {
			this.timer = timer;
		}

		@Override
		public void run() {
			if (isTyping && System.currentTimeMillis() - lastTyping > typingShowMilliseconds) {
				// Ends the timer's thread as well as this task.
				timer.cancel();
				// The user may have left the screen meanwhile: there is nothing to hide then.
				Activity activity = getActivity();
				if (activity == null)
					return;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getView() == null) {
							isTyping = false;
							return;
						}
						ImageView image = (ImageView) getView().findViewById(R.id.typingImage);
						image.setVisibility(View.GONE);
						View avatar = getView().findViewById(R.id.typing_avatar);
						avatar.setVisibility(View.GONE);
						TextView typing = (TextView) getView().findViewById(R.id.typingText);
						typing.setVisibility(View.GONE);
						isTyping = false;
					}
				});
			}
		}	
	}
	
	/**
	 * Marks the later message of each adjacent pair as from the same contact when both senders are
	 * null or both are equal. A pair is skipped when its earlier message has a non-zero error. For
	 * example, the senders A, A, B, null, null flag the messages at index 1 and index 4. Lists
	 * with fewer than two messages are left unchanged.
	 */
	private void updateMessagesFromSameContact(List<Message> messages){
		try {
			if (messages.size() > 1) {
				for (int i = 0; i < messages.size() - 1; i++)
					if (messages.get(i).getError() == 0) { //skip error messages
						String user1 = messages.get(i).getSender();
						String user2 = messages.get(i + 1).getSender();
						if (user1 == null && user2 == null)
							messages.get(i + 1).setIsFromSameContact(true);
						else if (user1 != null && user2 != null)
							if (user1.contentEquals(user2))
								messages.get(i + 1).setIsFromSameContact(true);
				}
				Logger.d("finita", "la comedia");
			}
		} catch (Exception e) {
			Logger.printException(e);
			Logger.e("FragmentUserConversation", "Updating messages from same contact error");
			Logger.printException(e);
		}
	}

	@Override
	public void update(Observable observable, Object modelObject) {
		if (observable.equals(InternetConnectionReceiver.getObservable())){
			NetworkStatusModel status = (NetworkStatusModel) modelObject;
			if (status.getStatus().equals("connected"))
				hideCrouton();
			else if (status.getStatus().equals("disconnected"))
				showCustomViewCrouton(getResources().getString(R.string.internet_connection_lost));
		} else if (observable.equals(iCryptApp.getObservable())) {
			ClientModel clientmodel = (ClientModel) modelObject;
			if (clientmodel.getStatus().equals("onstop"))
				showCustomViewCrouton(getResources().getString(R.string.internet_connection_lost));
		}
	}
}
