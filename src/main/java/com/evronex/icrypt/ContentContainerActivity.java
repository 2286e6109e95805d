/*
 * Main screen: a radio-group tab bar switches between the inbox, new-message and contacts
 * fragments, and tablets add a conversation pane on the right. onCreate stops early if the
 * database is closed. Otherwise setScreenViews builds the tab map once, adding all three fragments
 * hidden and then showing one through setFragmentView, which also keeps the tab button in sync.
 * Between onResume and onPause the activity observes the network and app observables and shows or
 * hides a connection banner. The displayed conversation is stored in CryptPreference and shared by
 * the showConversation overloads and onConversationUpdated. Back returns to the inbox, then shows
 * a warning toast, and the next press exits.
 */
package com.evronex.icrypt;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import com.evronex.broadcastreceivers.InternetConnectionReceiver;
import com.evronex.client.Logger;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.common.DatabaseSyncManager;
import com.evronex.common.ErrorPopUp;
import com.evronex.common.ExceptionHandler;
import com.evronex.fragments.FragmentContentContacts;
import com.evronex.fragments.FragmentContentInbox;
import com.evronex.fragments.FragmentContentNewMessage;
import com.evronex.fragments.FragmentUserConversation;
import com.evronex.listeners.ConversationChange;
import com.evronex.models.ClientModel;
import com.evronex.models.Conversation;
import com.evronex.models.NetworkStatusModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ContentContainerActivity extends iCryptActivity implements
		RadioGroup.OnCheckedChangeListener, Observer,
		ConversationChange.Listener {

	private RadioGroup radioGroupTabs;
	private RadioButton radio_new_message;
	private RadioButton radio_inbox;
	private RadioButton radio_contacts;
	private Toast toast;

	/**
	 * setScreenViews iterates values() in declaration order, and preinit fills its list in the
	 * same order, so indexes 0, 1 and 2 line up with these constants.
	 */
	private enum FragmentIndex {
		Inbox, NewMessage, Contacts
	};

	private FragmentIndex currentView = null;

	/**
	 * Static, so it outlives any one activity. preinit fills it when it is empty, and
	 * setScreenViews takes the fragments and clears it.
	 */
	private static List<Fragment> preinitialized = new ArrayList<Fragment>();

	/**
	 * A no-op while fragments made by an earlier call are still waiting to be used.
	 */
	static void preinit() {
		if (preinitialized.isEmpty()) {
			preinitialized.add(FragmentContentInbox.newInstance());
			preinitialized.add(FragmentContentNewMessage.newInstance());
			preinitialized.add(FragmentContentContacts.newInstance());
		}
	}

	/**
	 * On tablets, rightPane is used only for the Inbox entry.
	 */
	private class FragmentView {
		public Fragment leftPane = null;
		public Fragment rightPane = null;
		public RadioButton button = null;

		FragmentView(RadioButton btn, Fragment fragment) {
			button = btn;
			leftPane = fragment;
		}
	}

	/**
	 * A new map for each activity instance, so the setup block in setScreenViews runs once per
	 * instance.
	 */
	private Map<FragmentIndex, FragmentView> allFragments = new HashMap<FragmentIndex, FragmentView>();

	/**
	 * Set by the first back press on the inbox while the back stack is empty. It is reset on
	 * resume and on any back stack change, so the next press exits only straight after the toast.
	 */
	private boolean exitOnBack = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);


			// Nothing can be set up without an open database.
			if (!DBManager.INSTANCE().isOpen()) {
				Logger.e("ContentContainerActivity",
						"Database isn't open, aborting onCreate");
				// The tab views stay null after this return, so onNewIntent checks radioGroupTabs
				// before using it.
				return;
			}

			iCryptApp.setContentContainer(this);
			setContentView(R.layout.content_container);
			setScreenViews();

			getSupportFragmentManager().addOnBackStackChangedListener(
                    new FragmentManager.OnBackStackChangedListener() {
                        @Override
                        public void onBackStackChanged() {
                            exitOnBack = false;
                        }
                    });
		} catch (Exception e) {
			Logger.e("ContentContainerActivity", "Creating content container error");
			Logger.printException(e);
		}
	}

	public void showDialog(final String text) {
		runOnUiThread(new Runnable() {

            @Override
			public void run() {
				ErrorPopUp.errorPromet(ContentContainerActivity.this, text);
			}
		});
	}

    @Override
	protected void onPause() {
		super.onPause();
		// The observers are added again in onResume, so banner updates only happen while the
		// screen is active. java.util.Observable ignores a duplicate addObserver.
		InternetConnectionReceiver.getObservable().deleteObserver(this);
		iCryptApp.getObservable().deleteObserver(this);

	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
	protected void onResume() {
		this.exitOnBack = false;
		try {
			super.onResume();

			if (!DBManager.INSTANCE().isOpen()) {
				return;
			}

			InternetConnectionReceiver.getObservable().addObserver(this);
			iCryptApp.getObservable().addObserver(this);

			if (!InternetConnectionReceiver
					.checkInternetConnection(ContentContainerActivity.this)) {
				// The observer only sees later changes, so connectivity is checked once here on
				// resume.
				showCustomViewCrouton(getResources().getString(
						R.string.internet_connection_lost));
			}

			// The server check runs off the UI thread, and the banner is posted back with
			// runOnUiThread because it touches views.
			Thread checkingServer = new Thread(new Runnable() {

                @Override
				public void run() {
					Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
					android.os.Process
							.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

					if (!CommunicationManager.INSTANCE().isServerWorking()) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showCustomViewCrouton(getResources().getString(
										R.string.server_connection_lost));
							}
						});

					}
				}
			}, "ContentContainerActivity/checkServerWorkingStatus");
			checkingServer.start();
			boolean reloadedMessagesStatus = CryptPreference
					.getReloadMessagesStatus();
			// The flag is read but not cleared here, so while it stays true every resume downloads
			// the avatar and syncs contacts again.
			if (reloadedMessagesStatus == true) {
				CommunicationManager.INSTANCE().downloadAvatar();

				DatabaseSyncManager.INSTANCE()
						.SyncContactsWithServer(this, true);
			}

			boolean pushStatus = CryptPreference.getAllowPushNotifications();

			// Registration follows the current preference on every resume, so a changed setting
			// takes effect on the next resume.
			CommunicationManager.INSTANCE().registerForPushNotifications(
					pushStatus);
		} catch (Exception e) {
			Logger.printException(e);
			Logger.e("ContentContainerActivity", "Resuming content container error");
			Logger.printException(e);
		}
	}

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Without an open database onCreate set up no views.
		if (radioGroupTabs != null) {
			// Checking the button fires onCheckedChanged, which switches to the inbox fragment.
			radioGroupTabs.check(R.id.radio_inbox);
		}
	}

	private void setScreenViews() {
		final Typeface custom_font = iCryptApp.getCustomFont();
		radio_new_message = (RadioButton) findViewById(R.id.radio_new_message);
		radio_new_message.setTypeface(custom_font);
		radio_inbox = (RadioButton) findViewById(R.id.radio_inbox);
		radio_inbox.setTypeface(custom_font);
		radio_contacts = (RadioButton) findViewById(R.id.radio_contacts);
		radio_contacts.setTypeface(custom_font);
		radioGroupTabs = (RadioGroup) findViewById(R.id.radiogroup_tabs);
		radioGroupTabs.setOnCheckedChangeListener(this);

		// Init if empty
		if (allFragments.isEmpty()) {
			// As long as we persist the fragments, we'll put the preinitialized
			// versions in
			preinit();
			allFragments.put(FragmentIndex.Inbox, new FragmentView(radio_inbox,
					preinitialized.get(0)));
			allFragments.put(FragmentIndex.NewMessage, new FragmentView(
					radio_new_message, preinitialized.get(1)));
			allFragments.put(FragmentIndex.Contacts, new FragmentView(
					radio_contacts, preinitialized.get(2)));
			// Cleared so that a later activity instance gets fresh fragments instead of ones
			// already attached here.
			preinitialized.clear();

			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();

			// Remove all previously added fragments
			List<Fragment> oldFragments = getSupportFragmentManager()
					.getFragments();
			if (oldFragments != null) {
				for (Fragment f : oldFragments) {
					fragmentTransaction.remove(f);
				}
			}

			// Put all fragments into the FragmentManager (but don't show them
			// yet).
			for (FragmentIndex index : FragmentIndex.values()) {
				Fragment f = allFragments.get(index).leftPane;
				fragmentTransaction.add(R.id.index_holder, f, null);
				fragmentTransaction.hide(f);
			}
			// setFragmentView commits afterwards, so its show runs after these adds.
			fragmentTransaction.commit();

			// Show the current view, or the inbox by default.
			FragmentIndex set = (this.currentView != null ? this.currentView
					: FragmentIndex.Inbox);
			// Reset so that setFragmentView has no old pane to hide, because all panes were just
			// added hidden.
			this.currentView = null;
			setFragmentView(set);

			// If tablet, show previously viewed message (could be none) in
			// right section
			if (getResources().getBoolean(R.bool.is_tablet) == true) {
				String lastDisplayedConversation = CryptPreference
						.getDisplayedConversation();
				showConversation(lastDisplayedConversation);
			}
		}
	}

	private void setFragmentView(FragmentIndex index) {
		if (this.currentView == null) {
			Logger.d("setFragmentView", "Switching to "
					+ index.name() + "...");
		} else {
			Logger.d("setFragmentView", "Switching from "
					+ this.currentView.name() + " to " + index.name() + "...");
		}

		FragmentView old = this.currentView == null ? null : allFragments
				.get(this.currentView);
		FragmentView fragmentView = allFragments.get(index);
		FragmentTransaction transaction = null;
		// An index with no entry or pane leaves the view and currentView unchanged.
		if (fragmentView != null && fragmentView.leftPane != null) {
			transaction = getSupportFragmentManager().beginTransaction();

			if (old != null) {
				transaction.hide(old.leftPane);
			}
			transaction.show(fragmentView.leftPane);
			// Allows switching even after the state has been saved, at the cost of the change
			// possibly not being restored.
			transaction.commitAllowingStateLoss();
			this.currentView = index;

			// Only check the radio button if it's not already checked (in the
			// case of hitting back button for
			// instance, ie, not a click).
			if (fragmentView.button != null && fragmentView.button.isChecked() != true) {
				fragmentView.button.setChecked(true);
			}
		}
	}

	public void startNewConversation(boolean isPrivate, String username) {
		startNewConversation(isPrivate, new String[] { username });
	}

	public void startNewConversation(boolean isPrivate, String[] usernames) {

		// Tablets create the conversation and show it in the right pane; phones leave the flow to
		// iCryptApp.
		if (getResources().getBoolean(R.bool.is_tablet) == true) {
			iCryptApp.createConversation(this, isPrivate, usernames,
					new iCryptApp.OnCreateConversation() {
                        @Override
						public void call(String conversationId) {
							// A null id leaves both the tab and the pane as they are.
							if (conversationId != null) {
								ContentContainerActivity.this
										.setFragmentView(FragmentIndex.Inbox);
								ContentContainerActivity.this
										.showConversation(conversationId);
							}
						}
					});
		} else {
			iCryptApp.startNewConversation(this, isPrivate, usernames);
		}
	}

	public boolean showConversation(String conversationId,
			boolean onlyIfNoConversationShowing) {
		// For example, with the flag true and a conversation already stored, this returns false
		// and changes nothing; with the flag false, it always delegates.
		return onlyIfNoConversationShowing == true
				&& CryptPreference.getDisplayedConversation() != null ? false
				: showConversation(conversationId);
	}

	public boolean showConversation(String conversationId) {
		Conversation c = Conversation.get(conversationId);
		// An id that resolves to no conversation becomes record 0, which clears the displayed
		// conversation.
		return c == null ? showConversation(0) : showConversation(c
				.getRecordId());
	}

	public boolean showConversation(long conversationRecordId) {
		Logger.d("ContentContainerActivity", "showConversation started");

		boolean result = false;

		// Record ids of 0 or less mean no conversation. The id is cast to int for the lookup.
		Conversation conv = conversationRecordId <= 0 ? null : Conversation.get((int) conversationRecordId);
		String conversationId = conv == null ? null : conv.getServerId();

		// The preference is written even when null, so a missing conversation clears the stored
		// one.
		CryptPreference.setDisplayedConversation(conversationId);

		if (conv != null) {
			conv.setIsHidden(false);
		}

		if (getResources().getBoolean(R.bool.is_tablet) == true) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			Fragment rightPane = allFragments.get(FragmentIndex.Inbox).rightPane;
			// The right pane is created once and then reused through the Inbox entry.
			if (rightPane == null) {
				rightPane = new FragmentUserConversation();
				fragmentTransaction.add(R.id.detail_holder, rightPane, null);
			} else {
				fragmentTransaction.show(rightPane);
			}

			fragmentTransaction.commitAllowingStateLoss();
			Bundle args = new Bundle();
			// The record id is passed even when it is 0 or below, so the pane also gets the
			// cleared state.
			args.putLong("conversation_id", conversationRecordId);
			FragmentUserConversation c = (FragmentUserConversation) rightPane;
			c.setConversationArgs(args);
			c.updateContent();
			allFragments.get(FragmentIndex.Inbox).rightPane = rightPane;

			// The tablet pane is updated either way, but the result is true only when a
			// conversation was found.
			result = conversationId != null;

			Logger.d("ContentContainerActivity", "showConversation exiting");
		} else {
			// Phones open a separate screen, and only for a conversation that exists.
			if (conversationId != null) {
				iCryptApp.showExistingConversation(conversationRecordId);

				Logger.d("ContentContainerActivity", "showConversation exiting");
				result = true;
			} else {
				Logger.d("ContentContainerActivity", "showConversation exiting");
				result = false;
			}
		}
		return result;

	}

	public void showContact(final String username) {
		// Launched from the current app activity, which need not be this one.
		Intent i = new Intent(iCryptApp.getCurrentActivity(),
				PopupContactInformation.class);
		i.putExtra("username", username);
		iCryptApp.getCurrentActivity().startActivity(i);
	}

	public void closeContact() {
		setFragmentView(FragmentIndex.Contacts);
	}

    @Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Ids that match no tab are ignored.
		if (checkedId == radio_new_message.getId()) {
			setFragmentView(FragmentIndex.NewMessage);
		} else if (checkedId == radio_inbox.getId()) {
			setFragmentView(FragmentIndex.Inbox);
		} else if (checkedId == radio_contacts.getId()) {
			setFragmentView(FragmentIndex.Contacts);
		}
	}

	private void showCustomViewCrouton(String croutonText) {

		// Call crouton from here just
		// like you do normally.
		Configuration croutonConfiguration = new Configuration.Builder()
				.setDuration(Configuration.DURATION_INFINITE).build();

		// The root is given only for layout parameters; false keeps the view unattached so Crouton
		// can place it.
		View view = getLayoutInflater().inflate(R.layout.connect_lost_layout,
				(ViewGroup) findViewById(android.R.id.content).getRootView(),
				false);

		TextView text = (TextView) view.findViewById(R.id.crouton_text);
		text.setText(croutonText);

		Crouton crouton = Crouton.make(ContentContainerActivity.this, view,
				R.id.alternate_view_group, croutonConfiguration);
		crouton.show();
	}

	private void hideCrouton() {
		Crouton.cancelAllCroutons();
	}

    @Override
	public void update(Observable observable, Object modelObject) {
		// The source is told apart by which observable sent the update, and the payload is cast to
		// the model type that source sends.
		if (observable.equals(InternetConnectionReceiver.getObservable())) {
			NetworkStatusModel status = (NetworkStatusModel) modelObject;
			// Statuses other than these two are ignored.
			if (status.getStatus().equals("connected")) {
				hideCrouton();
			} else if (status.getStatus().equals("disconnected")) {
				showCustomViewCrouton(getResources().getString(
						R.string.internet_connection_lost));
			}
		} else if (observable.equals(iCryptApp.getObservable())) {
			ClientModel clientmodel = (ClientModel) modelObject;
			// Only the "onstop" status reacts, reusing the lost-connection banner text.
			if (clientmodel.getStatus().equals("onstop")) {
				showCustomViewCrouton(getResources().getString(
						R.string.internet_connection_lost));
			}
		}
	}

    @Override
	public void onMessageAddedOrUpdated(String messageServerId) {

	}

    @Override
	public void onConversationUpdated(String conversationId) {
		Logger.d("onConversationUpdated", "refreshing conversation "
				+ (conversationId == null ? "null" : conversationId));

		// With no right pane (a phone, or no conversation shown yet) there is nothing to refresh.
		Fragment rightPane = allFragments.get(FragmentIndex.Inbox).rightPane;
		if (rightPane != null) {
			String displayed = CryptPreference.getDisplayedConversation();
			Conversation c = Conversation.get(displayed);
			// For example, if the stored conversation has been deleted, the lookup fails and the
			// pane and preference are cleared.
			if (displayed != null && (c == null || c.getRecordId() <= 0)) {
				// The cast selects the String overload, which maps null to record 0.
				showConversation((String) null);
			}
		}
	}

    @Override
	public void onUserIsTyping(String username, String conversationId) {

	}

    @Override
	public void onBackPressed() {
		if (this.toast != null) {
			// Removes the earlier exit toast so it does not linger after another press.
			this.toast.cancel();
		}

		// Any other tab goes back to the inbox first, without touching the exit flag.
		if (this.currentView != FragmentIndex.Inbox) {
			this.setFragmentView(FragmentIndex.Inbox);
		} else if (getSupportFragmentManager().getBackStackEntryCount() == 0
				&& !exitOnBack) {
			// The next back press with nothing else to pop falls through to super and exits.
			exitOnBack = true;

			// If it's the end of the line, just pop up a toast note. The next
			// back press then exits.
			toast = Toast.makeText(getApplicationContext(),
					"Press back button once more to exit", Toast.LENGTH_LONG);
			toast.show();
		} else {
			// Reached on the second press or when there are back stack entries to pop.
			super.onBackPressed();
		}
	}
}
