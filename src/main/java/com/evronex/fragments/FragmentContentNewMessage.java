/*
 * Shows the locally stored contacts as a sorted, searchable list with section rows, from which the
 * user starts a conversation. Contacts are read from DBManager into allContacts and filtered by
 * the search text into ContactsAdapter, which SectionListAdapter wraps and which backs the list. A
 * toggle switches between single mode, where tapping a row starts a conversation at once, and
 * group mode, where rows are checked up to a limit and a button starts one after Buy.ask succeeds.
 * updateContent is rerun after each change of mode, filter or checks to keep the title, counter
 * and button in step.
 */
package com.evronex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evronex.client.Logger;
import com.evronex.common.BitmapHelper;
import com.evronex.common.DBManager;
import com.evronex.icrypt.Buy;
import com.evronex.icrypt.ContentContainerActivity;
import com.evronex.icrypt.R;
import com.evronex.icrypt.custom.SectionListAdapter;
import com.evronex.icrypt.custom.SectionListItem;
import com.evronex.models.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass. Use the {@link FragmentContentNewMessage#newInstance} factory
 * method to create an instance of this fragment.
 */
public class FragmentContentNewMessage extends ListFragment implements android.widget.CompoundButton.OnCheckedChangeListener,
		View.OnClickListener, TextWatcher {
	
	/**
	 * Checked rows allowed in group mode; onListItemClick unchecks the row that takes the count
	 * past 9, so at most 9 stay checked.
	 */
	private static final int												GROUP_MAX_CONTACTS								= 9;

	/**
	 * Full sorted list from the last database read; filtering reads from it, and its size is the
	 * total shown in the counter.
	 */
	private List<SectionListItem>											allContacts;

	private android.widget.CompoundButton									conversationMode;
	private TextView														title;
	private TextView														contactCount;
	private android.widget.Button										newGroupConversation;

	private SectionListAdapter												sectionAdapter;
	private ContactsAdapter													contactsAdapter;
	/**
	 * Null and empty both mean no filter, as TextUtils.isEmpty treats them alike.
	 */
	private String															currentFilter									= null;

	public FragmentContentNewMessage() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter starts empty and is filled by filterContacts; sectionAdapter wraps it, so
		// filling it also fills the list.
		contactsAdapter = new ContactsAdapter(getActivity(), new ArrayList<SectionListItem>());
		sectionAdapter = new SectionListAdapter(getActivity().getLayoutInflater(), contactsAdapter);
		getLocalContactData();
		filterContacts(currentFilter);
	}

	/**
	 * Reads every contact, sorts it by display name and maps it to a list item, then reapplies the
	 * current filter so a search stays in effect after a reload.
	 */
	private void getLocalContactData() {
		List<SectionListItem> result = new ArrayList<SectionListItem>();
		List<Contact> localContacts = DBManager.INSTANCE().getContactsData();
		sort(localContacts);

		for (int i = 0; i < localContacts.size(); i++) {
			SectionListItem item = new SectionListItem();

			item.setContact_identifier(localContacts.get(i).getContactId());
			item.setLastseen(localContacts.get(i).getLastActivity());
			item.setName(localContacts.get(i).getUserName());
			// The section key is the first character of the display name, so each display name
			// must be non-null and non-empty; the key is case-sensitive, so "Anna" goes under "A"
			// and "anna" under "a".
			item.setSection(String.valueOf(localContacts.get(i).getDisplayName().charAt(0)));
			item.setScreen_name(localContacts.get(i).getDisplayName());
			item.setBlocked(localContacts.get(i).getBlocked());
			result.add(item);
		}

		allContacts = result;

		// filter contacts
		filterContacts(currentFilter);
	}

	private void filterContacts(String filter) {
		this.currentFilter = filter;

		// The list keeps its checks by row position, so the checked contacts are noted here and
		// checked again at their new rows below; one the filter hides is no longer checked.
		ListView list = getView() == null ? null : getListView();
		// Checked rows are matched by username from getName, not by position.
		List<String> checkedNames = new ArrayList<String>();
		if (list != null) {
			for (int i = 0; i < sectionAdapter.getCount(); i++)
				if (list.isItemChecked(i) && !sectionAdapter.isSection(i))
					checkedNames.add(((SectionListItem) sectionAdapter.getItem(i)).getName());
			list.clearChoices();
		}

		// Notifications are off while clearing and adding, so the list is redrawn once after the
		// loop rather than once per item.
		contactsAdapter.setNotifyOnChange(false);
		contactsAdapter.clear();

		for (SectionListItem sectionListItem : allContacts) {
			// Case-insensitive substring match on the screen name: filter "an" keeps "Anna" and
			// "Dylan" but drops "Ben".
			if (TextUtils.isEmpty(filter) || sectionListItem.getScreen_name().toLowerCase(Locale.US).contains(filter.toLowerCase(Locale.US))) {
				contactsAdapter.add(sectionListItem);
			}
		}

		contactsAdapter.setNotifyOnChange(true);
		contactsAdapter.notifyDataSetChanged();
		// Both adapters are notified, as the list is bound to sectionAdapter, whose rows come from
		// contactsAdapter.
		sectionAdapter.notifyDataSetChanged();

		// Checks are restored only after the notify, when the rows sit at their new positions.
		for (int i = 0; list != null && i < sectionAdapter.getCount(); i++)
			if (!sectionAdapter.isSection(i) && checkedNames.contains(((SectionListItem) sectionAdapter.getItem(i)).getName()))
				list.setItemChecked(i, true);
	}

	/**
	 * Sorts in place by display name; String.valueOf turns a null name into "null", and compareTo
	 * orders by character code, so "Zoe" comes before "adam".
	 */
	public void sort(List<Contact> data) {
		Collections.sort(data, new Comparator<Contact>() {

			public int compare(Contact item1, Contact item2) {
				return String.valueOf(item1.getDisplayName()).compareTo(String.valueOf(item2.getDisplayName()));
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_content_new_message, container, false);

		conversationMode = (CompoundButton) view.findViewById(R.id.header_conversation_mode);
		title = (TextView) view.findViewById(R.id.header_text);
		newGroupConversation = (android.widget.Button) view.findViewById(R.id.new_conversation_group);
		contactCount = (TextView) view.findViewById(R.id.contact_count);

		// The mode toggle and the search field both lead back to updateContent, so the header
		// always matches the mode and filter.
		conversationMode.setOnCheckedChangeListener(this);
		newGroupConversation.setOnClickListener(this);

		final EditText contactSearch = (EditText) view.findViewById(R.id.contact_search);
		contactSearch.addTextChangedListener(this);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Runs here and not in onCreate because it needs the list view and the header views made
		// in onCreateView.
		updateContent();
		setListAdapter(sectionAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rereads the database each time the fragment resumes, so contacts changed elsewhere show
		// up; filterContacts keeps the checks of contacts still listed.
		getLocalContactData();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// Showing a hidden fragment does not call onResume, so the contacts are reread here too.
		if (!hidden) {
			getLocalContactData();
		}
	}

	/** 
	 * Updates the UI to match the single or group conversation mode and the current selection.
	 */
	private void updateContent() {
		boolean isConversationModeGroup = conversationMode.isChecked();

		// set UI visibility and text
		contactsAdapter.setMultiChoice(isConversationModeGroup);
		getListView().setChoiceMode(isConversationModeGroup ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		title.setText(isConversationModeGroup ? R.string.new_conversation_title_group : R.string.new_conversation_title_single);
		newGroupConversation.setVisibility(isConversationModeGroup ? View.VISIBLE : View.GONE);
		// Shows the filtered count against the total, for example 3 and 12 when a search leaves 3
		// of 12 contacts.
		contactCount.setText(getString(R.string.new_conversation_contact_count_pattern, contactsAdapter.getCount(), allContacts.size()));

		int checkedCount = getListView().getCheckedItemCount();
		// set button enabled state
		newGroupConversation.setEnabled(checkedCount != 0);
	}

	/**
	 * Use this factory method to create a new instance of this fragment.
	 * 
	 * @return A new instance of fragment FragmentContentNewMessage.
	 */
	public static Fragment newInstance() {
		FragmentContentNewMessage fragment = new FragmentContentNewMessage();
		return fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		updateContent();
	}


	@Override
	public void onClick(View v) {
		try {


			switch (v.getId()) {
			case R.id.new_conversation_group:
				// The array can hold positions that were unchecked, with value false, so valueAt
				// is tested below.
				SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();

				final List<String> usernames = new ArrayList<String>();
				// collect usernames of the checked contacts
				for (int i = 0; i < checkedItems.size(); i++) {
					int pos = checkedItems.keyAt(i);
					// Checked positions index the section adapter, whose rows include section
					// headers, so header rows are skipped and only contact rows are read.
					if (pos < sectionAdapter.getCount() && checkedItems.valueAt(i) && !sectionAdapter.isSection(pos)) {
						SectionListItem item = (SectionListItem) sectionAdapter.getItem(pos);
						usernames.add(item.getName());

					}
				}

				// The group conversation starts only if Buy.ask calls onSuccess; usernames is
				// final so the callback can capture it.
				Buy.ask(new Buy.OnBuy() {
					@Override
					public void onSuccess() {
						// getHost is called when the callback runs and throws if the fragment is
						// no longer attached.
						getHost().startNewConversation(false, usernames.toArray(new String[usernames.size()]));
					}
				});



				break;
			}

		} catch (Exception e) {
			// Any failure is logged and swallowed, so the click then has no visible effect.
			Logger.printException(e);
			// Post an error message to local Logger
			Logger.e("FragmentContentNetMessage", "New Message fragment error");
			//TODO: communicate error to user
			Logger.printException(e);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each keystroke refilters and then refreshes the counter and button.
		filterContacts(s.toString());
		updateContent();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// In single mode no row is checked, and a tap starts a conversation with that contact at
		// once.
		if (getListView().getChoiceMode() == ListView.CHOICE_MODE_NONE) {
			// we should handle single selection here to start a new conversation
			// just start a new conversation with the user
			SectionListItem item = ((SectionListItem) sectionAdapter.getItem(position));
			getHost().startNewConversation(true, item.getName());
		} else {
			// The list has already checked this row before this method runs, so the count includes
			// it: a 10th check gives 10, which exceeds 9, so the row is unchecked and a toast
			// shows the limit.
			if (getListView().getCheckedItemCount() > GROUP_MAX_CONTACTS) {
				getListView().setItemChecked(position, false);
				Toast.makeText(getActivity(), getString(R.string.new_conversation_limit_msg_pattern, GROUP_MAX_CONTACTS), Toast.LENGTH_LONG)
						.show();
			}
			updateContent();
		}
	}
	
	/**
	 * Throws if the fragment is detached; an activity of any other type fails at the cast.
	 */
	private ContentContainerActivity getHost() {
		ContentContainerActivity host = (ContentContainerActivity)getActivity();
		if (host == null) {
			throw new RuntimeException("FragmentNewMessage can only be hosted by ContentContainerActivity!");
		}
		
		return host;
	}
	
	/**
	 * Draws contact rows itself, so the layout resource passed to the superclass is 0 and getView
	 * inflates newmessage_item.
	 */
	private class ContactsAdapter extends ArrayAdapter<SectionListItem> {

		/**
		 * Set by updateContent; getView reads it to show or hide the checkmark.
		 */
		private boolean	isMultiChoice	= false;

		public ContactsAdapter(Context context, List<SectionListItem> objects) {
			super(context, 0, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// A recycled row view is reused, so every field below is set on each call to clear
			// values left by the previous contact.
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.newmessage_item, parent, false);
			}

			// get corresponding data
			view.findViewById(R.id.contact_item_checkmark).setVisibility(isMultiChoice() ? View.VISIBLE : View.GONE);
			SectionListItem item = getItem(position);
			//Bind the item with the corresponding view
			final ImageView contact_image_view = (ImageView) view.findViewById(R.id.contact_image_view);

			final TextView user_name = (TextView) view.findViewById(R.id.user_name);
			final TextView text_first_last_name = (TextView) view.findViewById(R.id.text_first_last_name);
			final android.widget.ImageView img_no = (android.widget.ImageView) view.findViewById(R.id.no);

			//populate view
			contact_image_view.setImageBitmap(BitmapHelper.convertByteArrayToRoundBitmap(item.getImage()));


			text_first_last_name.setVisibility(View.GONE);

			View imageContainer = view.findViewById(R.id.layout_contact_image);
			// Online contacts are drawn at full opacity and offline ones at half.
			if (DBManager.INSTANCE().isContactOnline(getItem(position).name)) {

				imageContainer.setAlpha(1);

			}
			else {

				imageContainer.setAlpha((float) .5);
			}

			user_name.setText(getItem(position).getScreen_name());
			img_no.setVisibility(item.getBlocked() ? View.VISIBLE : View.GONE);


			View divider = view.findViewById(R.id.contact_divider);
			// The divider is hidden when the next row is in a different section and shown
			// otherwise, including on the last row: for "Anna", "Alex", "Ben" it shows under Anna,
			// hides under Alex and shows under Ben.
			divider.setVisibility((position + 1 < getCount() && !getItem(position + 1).getSection()
					.contentEquals(item.getSection()) ? View.GONE : View.VISIBLE));

			return view;
		}

		public boolean isMultiChoice() {
			return isMultiChoice;
		}

		public void setMultiChoice(boolean isMultiChoice) {
			this.isMultiChoice = isMultiChoice;
		}
	}
}
