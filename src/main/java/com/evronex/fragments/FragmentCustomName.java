/*
 * Reads the contact's name from the arguments under DlgCustomName.EXTRA_CONTACT_NAME and fills the
 * field with that contact's current display name. Change saves the field as the custom name and
 * then calls the listener; skip calls the listener without saving; back finishes the hosting
 * activity. setListener must be called before change or skip can be tapped, since the listener is
 * used without a null check.
 */
package com.evronex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evronex.common.DBManager;
import com.evronex.icrypt.DlgCustomName;
import com.evronex.icrypt.R;

/**
 * Lets the user give the contact named in the arguments a custom name, then hands over to the
 * contact's profile through the listener.
 */
public class FragmentCustomName extends Fragment implements View.OnClickListener {

    public interface CustomNameListener {
        public void onShowUserProfile();
    }

    private CustomNameListener listener;
    private String contactName;
    private EditText edit_text_custom_name;

    public FragmentCustomName() {
    }

    public void setListener(CustomNameListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_name, container, false);
        // The fragment must be created with arguments holding this key; getArguments is used
        // without a check.
        contactName = getArguments().getString(DlgCustomName.EXTRA_CONTACT_NAME);
        edit_text_custom_name = (EditText) view.findViewById(R.id.edit_text_custom_name);
        edit_text_custom_name.setText(DBManager.INSTANCE().getContactDataByName(contactName).getDisplayName());
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.btn_change).setOnClickListener(this);
        view.findViewById(R.id.btn_skip).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getActivity().finish();
                break;
            case R.id.btn_change:
                // Saved exactly as typed, untrimmed; an empty field is saved as empty too.
                DBManager.INSTANCE().updateContactCustomName(contactName, edit_text_custom_name.getText().toString());
                listener.onShowUserProfile();
                break;
            case R.id.btn_skip:
                listener.onShowUserProfile();
                break;
            default:
                break;
        }
    }
}
