/*
 * Shows the contacts stored in DBManager as a list sorted and grouped by the first letter of each
 * display name, with a search box that narrows it by user name. onCreateView binds the views and
 * then loads the list. onResume, onHiddenChanged and conversation-change callbacks reload it, and
 * each keystroke rebuilds it through filter. Rows are drawn by the inner StandardArrayAdapter,
 * wrapped in a SectionListAdapter. A tap on a row asks the host activity to show that contact, and
 * a long press opens a dialog naming it. The fragment listens to ConversationChange only between
 * onResume and onPause.
 */
package com.evronex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evronex.client.Logger;
import com.evronex.common.BitmapHelper;
import com.evronex.common.DBManager;
import com.evronex.icrypt.ContentContainerActivity;
import com.evronex.icrypt.PopupAddContact;
import com.evronex.icrypt.R;
import com.evronex.icrypt.custom.SectionListAdapter;
import com.evronex.icrypt.custom.SectionListItem;
import com.evronex.listeners.ConversationChange;
import com.evronex.models.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Acts as click listener for the two header buttons, text watcher for the search box and
 * ConversationChange listener, so all three kinds of event land in this one object.
 */
public class FragmentContentContacts extends Fragment implements
		View.OnClickListener, TextWatcher, ConversationChange.Listener {

    /**
     * Replaced by every load or filter, and always holds every stored contact in sorted order,
     * even while only the matches are shown.
     */
    private ArrayList<Contact> localContacts;
    /**
     * Set in setScreenViews and used by row taps to open a contact.
     */
    private ContentContainerActivity hostActivity = null;
    private StandardArrayAdapter arrayAdapter;
    private SectionListAdapter sectionAdapter;
    private SectionListView listView;
    /**
     * Both counters are written only by the full load, so a search does not change them.
     */
    private TextView number_of_allusers, number_of_users;
    /**
     * The rows currently on screen, in the same order as localContacts; the adapters built from it
     * read this list directly.
     */
    private ArrayList<SectionListItem> sectiondata;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content_contacts,
                container, false);
        // Must run before the load, because getLocalContactData writes to the counters and
        // listView; in the other order it would throw and only be logged.
        setScreenViews(view);
        getLocalContactData();
        return view;
    }

    /**
     * Rebuilds the list from a fresh database read on every keystroke. Matches are sorted and
     * sectioned as in the full load, and the section counters are left unchanged. Any exception
     * is logged and the current list stays on screen.
     */
    private void filter(String search_items) {
        try {

            localContacts =  DBManager.INSTANCE().getContactsData();
            sort(localContacts);
            sectiondata = new ArrayList<SectionListItem>();
            for (int i = 0; i < localContacts.size(); i++) {
                // search_items arrives lowercased by onTextChanged, so the test ignores case, and
                // it checks the user name rather than the display name. An empty search matches
                // every contact, so clearing the box shows the whole list again. For example, "an"
                // matches "Daniel".
                if (localContacts.get(i).getUserName().toLowerCase(Locale.US)
                        .contains(search_items)) {
                    SectionListItem item = new SectionListItem();
                    item.setContact_identifier(localContacts.get(i)
                            .getContactId());
                    item.setLastseen(localContacts.get(i)
                            .getLastActivity());
                    item.setName(localContacts.get(i).getUserName());
                    // Sections come from the first letter of the display name, as in the full load,
                    // so that rows of one section sit next to each other.
                    item.setSection(""
                            + localContacts.get(i).getDisplayName().charAt(0));
                    item.setScreen_name(localContacts.get(i).getDisplayName());
                    item.setBlocked(localContacts.get(i).getBlocked());
                    sectiondata.add(item);
                }
            }

            // Fresh adapters are built and set on each keystroke rather than updating the existing
            // ones.
            arrayAdapter = new StandardArrayAdapter(getActivity(), sectiondata);
            sectionAdapter = new SectionListAdapter(getActivity()
                    .getLayoutInflater(), arrayAdapter);
            listView.setAdapter(sectionAdapter);

        } catch (Exception e) {
            Logger.printException(e);
        }

    }

    private void getLocalContactData() {
        try {
            localContacts = DBManager.INSTANCE().getContactsData();
            sort(localContacts);
            sectiondata = new ArrayList<>();
            // Both counters get the same total, e.g. "12" and "12" for twelve stored contacts.
            number_of_users.setText("" + localContacts.size());
            number_of_allusers.setText("" + localContacts.size());
            for (int i = 0; i < localContacts.size(); i++) {
                SectionListItem item = new SectionListItem();
                item.setContact_identifier(localContacts.get(i).getContactId());
                item.setLastseen(localContacts.get(i).getLastActivity());
                item.setName(localContacts.get(i).getUserName());
                // An empty display name makes charAt(0) throw, which ends the whole load in the
                // catch block and leaves the previous adapter on screen.
                item.setSection(""
                        + localContacts.get(i).getDisplayName().charAt(0));
                item.setScreen_name(localContacts.get(i).getDisplayName());
                item.setBlocked(localContacts.get(i).getBlocked());
                sectiondata.add(item);
            }

            arrayAdapter = new StandardArrayAdapter(getActivity(), sectiondata);
            sectionAdapter = new SectionListAdapter(getActivity()
                    .getLayoutInflater(), arrayAdapter);
            listView.setAdapter(sectionAdapter);

        } catch (Exception e) {
            Logger.e("FragmentContentContacts", "Loading contact data into contacts fragment");
            Logger.printException(e);
        }
    }

    /**
     * Sorts the given list in place by display name using String.compareTo, which compares char
     * values and is therefore case sensitive: "Zoe" sorts before "adam" because 'Z' (90) is less
     * than 'a' (97). String.valueOf turns a null name into the text "null", so it sorts as that
     * word instead of throwing.
     */
    public void sort(ArrayList<Contact> data) {
        Collections.sort(data, new Comparator<Contact>() {
            @Override
            public int compare(Contact item1, Contact item2) {
                return String.valueOf(item1.getDisplayName()).compareTo(
                        String.valueOf(item2.getDisplayName()));
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the add in onResume, so no callbacks reach the fragment while it is paused.
        ConversationChange.remove(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConversationChange.add(this);

        // Reloads on every resume so that contacts changed while the fragment was paused show up.
        getLocalContactData();
    }

    private void setScreenViews(View view) {
        // A host of another type fails this cast with a ClassCastException before the check, so
        // the check only catches a fragment with no activity.
        hostActivity = (ContentContainerActivity) getActivity();
        if (hostActivity == null) {
            throw new RuntimeException(
                    "FragmentContacts can only be hosted by ContentContainerActivity!");
        }
        EditText contact_search_edt_text = (EditText) view.findViewById(R.id.contact_search_edt_text);
        contact_search_edt_text.addTextChangedListener(this);
        number_of_allusers = (TextView) view.findViewById(R.id.number_of_alusers);
        number_of_users = (TextView) view.findViewById(R.id.number_of_users);
        listView = (SectionListView) view
                .findViewById(R.id.section_list_view);

        // On tablets the list keeps one row selected.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        view.findViewById(R.id.btn_add_contact).setOnClickListener(this);
        view.findViewById(R.id.contacts_settings).setOnClickListener(this);
    }

    public static Fragment newInstance() {
        return new FragmentContentContacts();
    }

    /**
     * Binds one SectionListItem to a contacts_item row. It is built over sectiondata, so getItem
     * and getCount see exactly the rows on screen.
     */
    private class StandardArrayAdapter extends ArrayAdapter<SectionListItem> {

        public StandardArrayAdapter(Context context,
                                    ArrayList<SectionListItem> items) {
            // Resource id 0 is passed because getView inflates its own layout and never uses
            // ArrayAdapter's default view.
            super(context, 0, items);
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            View view = convertView;
            // A recycled row is reused as is, so every field below is set again on each bind to
            // clear values left over from another contact.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.contacts_item, parent, false);
            }

            SectionListItem currentItem = getItem(position);

            if (currentItem != null) {

                RelativeLayout chat_item_layout = (RelativeLayout) view.findViewById(R.id.chat_item_layout);
                ImageView contact_image_view = (ImageView) view.findViewById(R.id.contact_image_view);

                TextView lastSeen = (TextView) view.findViewById(R.id.last_seen_time);

                TextView user_name = (TextView) view.findViewById(R.id.user_name);
                TextView text_first_last_name = (TextView) view.findViewById(R.id.text_first_last_name);

                ImageView img_no = (ImageView) view.findViewById(R.id.no);

                contact_image_view.setImageBitmap(BitmapHelper.convertByteArrayToRoundBitmap(currentItem.getImage()));

                text_first_last_name.setVisibility(View.GONE);


                View imageContainer = view.findViewById(R.id.layout_contact_image);
                // Looks up the online state for each bind by the user name, so scrolling redraws
                // rows with the current state. Offline contacts are shown at half opacity.
                if (DBManager.INSTANCE().isContactOnline(currentItem.name)) {
                    imageContainer.setAlpha(1);
                } else {
                    imageContainer.setAlpha(0.5f);
                }

                View separator = view.findViewById(R.id.itemSeparator);
                boolean lastInSection;


                SectionListItem nextItem;
                // A row is last in its section when there is no next row or the next row has a
                // different section letter. For sections A, A, B, the separator shows under
                // position 0 and is hidden under positions 1 and 2.
                if (position + 1 < this.getCount()) {
                    nextItem = getItem(position + 1);
                } else {
                    nextItem = null;
                }

                if (nextItem != null && currentItem.getSection().contentEquals(nextItem.getSection())) {
                    lastInSection = false;
                } else {
                    lastInSection = true;
                }
                // The separator is hidden after the last item of a section.
                if (lastInSection) {
                    separator.setVisibility(View.INVISIBLE);
                } else {
                    separator.setVisibility(View.VISIBLE);
                }

                if (currentItem.getBlocked()) {
                    img_no.setVisibility(View.VISIBLE);
                } else {
                    img_no.setVisibility(View.GONE);

                }


                user_name.setText(currentItem.getScreen_name());
                // The position is stored as a tag and read back inside the listeners, so a
                // recycled row uses its current position; the listeners are replaced on every
                // bind.
                chat_item_layout.setTag(position);
                chat_item_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = (Integer) view.getTag();
                        // Opens the contact by user name, not by display name.
                        hostActivity.showContact(getItem(pos).getName());
                    }
                });

                chat_item_layout
                        .setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                int pos = (Integer) view.getTag();
                                // The dialog is given the display name.
                                deleteContact(getItem(pos).getScreen_name());

                                // Returning true consumes the long press, so the normal click does
                                // not also fire.
                                return true;
                            }
                        });

                if (lastSeen != null) {
                    // Cleared when lastseen is null, so a recycled row keeps no older value.
                    lastSeen.setText(currentItem.lastseen != null ? currentItem.lastseen : "");
                }
            }

            return view;
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add_contact:

                Intent add_contact_username = new Intent(getActivity(),
                        PopupAddContact.class);
                // Opens the add-contact screen with request code 1.
                startActivityForResult(add_contact_username, 1);
                break;

            case R.id.contacts_settings:
                Intent setting_intetnt = new Intent(getActivity(),
                        SettingContainerActivity.class);
                startActivity(setting_intetnt);

                break;

            default:
                break;
        }


    }

    /**
     * Builds a title-less dialog that shows contactName on one button. The delete button only
     * dismisses the dialog.
     */
    private void deleteContact(String contactName) {
        final Dialog dialog_popup;

        dialog_popup = new Dialog(getActivity());
        dialog_popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_popup.setContentView(R.layout.delete_contact_dialog);

        Button contact_name_view = (Button) dialog_popup
                .findViewById(R.id.contact_name_view);

        contact_name_view.setText(contactName);
        Button btn_delete_contact = (Button) dialog_popup
                .findViewById(R.id.delete_contact);
        btn_delete_contact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                dialog_popup.dismiss();

            }
        });
        dialog_popup.show();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads when a hidden fragment becomes visible again, since it received no updates while
        // hidden unless it was also resumed.
        if (!hidden) {
            getLocalContactData();
        }
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence search_items, int arg1, int arg2,
                              int arg3) {

        // Lowercases with Locale.US so matching ignores case the same way on every device; under a
        // Turkish locale, for example, "I" would become a dotless i and fail to match.
        filter(search_items.toString().toLowerCase(Locale.US));
    }

    /**
     * No action: individual messages do not change the contact list.
     */
    @Override
    public void onMessageAddedOrUpdated(String messageServerId) {

    }

    @Override
    public void onConversationUpdated(String conversationId) {
        // The callback may arrive off the UI thread and after the fragment has left its activity;
        // the null check skips the reload when detached, and runOnUiThread moves the view updates
        // onto the main thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLocalContactData();

                }
            });
        }
    }

    /**
     * Typing notices do not affect this list, so nothing happens.
     */
    @Override
    public void onUserIsTyping(String username, String conversationId) {

    }
}
