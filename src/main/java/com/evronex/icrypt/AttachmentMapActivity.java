/*
 * Shows a map centred on the device's location and sends that location, with an optional text, as
 * an attachment to every participant of the conversation. mapInit gets the map from its fragment
 * when Play Services is available and registers a listener whose fixes keep currentLocation up to
 * date and move the camera. Pressing send turns the latest fix into a latitude:longitude string,
 * builds the recipient list from the conversation's participants, hands both to
 * CommunicationManager and closes the activity. Until a first fix arrives, the send button does
 * nothing.
 */
package com.evronex.icrypt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evronex.client.Logger;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.common.ExceptionHandler;
import com.evronex.models.AttachmentModel;
import com.evronex.models.Conversation;
import com.evronex.models.MessageID;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class AttachmentMapActivity extends iCryptActivity implements View.OnClickListener {
    EditText         content;
    GoogleMap        googleMap;
    String           contact_identifier;
    String           user_name;
    String           conversationId;
    /**
     * List holding the one attachment being sent; cleared after each send.
     */
    List<AttachmentModel> attachments    = new ArrayList<AttachmentModel>();
    final String     fileExtension  = "location";
    /**
     * Set after the first fix, so the marker is added once and stays at that first position.
     */
    boolean          placedMarker   = false;
    /**
     * Latest fix; null until the first one arrives, which leaves the send button inert.
     */
    LatLng           currentLocation= null;
    long             contactIDs[]   = null;

    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location location) {
            // Each fix replaces the stored location, so a send always uses the most recent one.
            currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            if (!placedMarker) {
                googleMap.addMarker(new MarkerOptions().position(currentLocation));
                placedMarker = true;
            }
            if (googleMap != null) {
                // Zoom level 16 is applied on every fix, so the camera follows the device as it
                // moves.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 16));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

        setContentView(R.layout.attachment_map);
        contact_identifier = this.getIntent().getExtras().getString("id");
        user_name = this.getIntent().getExtras().getString("user_name");
        conversationId = this.getIntent().getExtras().getString("conversation_id");
        contactIDs = new long[1];
        // Replaced by the participant list when sending.
        contactIDs[0] = DBManager.INSTANCE().getContactRecordIdFromContactId(contact_identifier);

        content = (EditText) this.findViewById(R.id.edittext_chat_message);
        findViewById(R.id.btn_post_message).setOnClickListener(this);
        findViewById(R.id.conversation_back).setOnClickListener(this);
        findViewById(R.id.conversation_cancel).setOnClickListener(this);
        content.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s.toString())) {
                    content.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                } else {
                    content.setTypeface(Typeface.DEFAULT);
                }
                CommunicationManager.INSTANCE().userIsTyping(conversationId);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Setup failures are only logged; the activity stays open without a map.
        try {
            mapInit();
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    /**
     * Gets the map once Play Services reports SUCCESS and listens for its location fixes. Otherwise
     * it shows the Play Services error dialog, if there is one. It is safe to call again from
     * onResume because an existing map is kept.
     */
    public void mapInit() {
        try {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (resultCode == ConnectionResult.SUCCESS) {
                if (googleMap == null) {
                    // getMap can return null, which is handled just below with a toast.
                    googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.location_map)).getMap();

                    if (googleMap == null) {
                        Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
                    } else {
                        googleMap.setMyLocationEnabled(true);
                        googleMap.setOnMyLocationChangeListener(myLocationChangeListener);
                    }
                }
            } else {
                int requestCode = 0;
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, requestCode);
                if (dialog != null) {
                    dialog.show();
                }
            }

        } catch (Exception e) {
            Logger.e("AttachmentMapActivity", "Map init error");
            Logger.printException(e);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.conversation_back:
            case R.id.conversation_cancel:
                finish();
                break;
            case R.id.btn_post_message:
                String messageText = content.getText().toString();
                AttachmentModel attach;
                if (currentLocation != null) {
                    // Example: a fix at 48.85, 2.35 gives "48.85:2.35"; the same string is the
                    // attachment's second constructor argument and, as UTF-8 bytes, its byte
                    // content.
                    String location = String.valueOf(currentLocation.latitude) + ":" + String.valueOf(currentLocation.longitude);
                    attach = new AttachmentModel(fileExtension, location);
                    try {
                        // UTF-8 is a charset every Java platform must support, so this catch only
                        // logs.
                        attach.setByteContent(location.getBytes("utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        Logger.printException(e);
                    }
                    attachments.add(attach);

                    if (conversationId == null || conversationId.isEmpty()) {
                        Logger.e("AttachmentMapActivity.onClick", "conversationId not set");
                        // This exception is not caught in onClick.
                        throw new RuntimeException("AttacmentMapActivity: conversationId is null");
                    }
                    //TODO this seems kind of expensive. Should only need to do this once
                    Collection<String> participants = Conversation.get(conversationId).getParticipants();
                    // One contact record per participant, replacing the single one from onCreate.
                    contactIDs = new long[participants.size()];
                    int i = 0;
                    for (String p : participants) {
                        contactIDs[i++] = DBManager.INSTANCE().getContactIdByUserName(p);
                    }

                    if (messageText == null)
                        messageText = "";
                    if (contactIDs != null) {
                        MessageID id = MessageID.create(conversationId);
                        iCryptApp.event("send", "location");
                        // Sends the text, every attachment in the list and the self-destruct time
                        // from preferences.
                        CommunicationManager.INSTANCE().sendMessageToContact(id, messageText, contactIDs, this, attachments, CryptPreference.getSelfDestructSeconds());
                    }
                    // finish does not end this method, so the list is still cleared after it.
                    this.finish();
                    attachments.clear();
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs setup again whenever the activity comes to the front, so a map missing at onCreate
        // can still be obtained later.
        mapInit();
    }
}
