/*
 * Shows and edits the privacy settings: online-status sharing, read and delivered receipts,
 * statistics, photo preview and the self-destruct time. Each checkbox handler writes its new state
 * to CryptPreference, and the online, read and delivered handlers also push the change to the
 * server through CommunicationManager. When the view is created, a queued server request fetches
 * the user's current online, read and delivered values, stores them in CryptPreference and
 * refreshes the screen. CryptPreference is the shared state: every handler writes there first and
 * then calls updateDisplay, which re-reads all values onto the widgets, so what is shown comes
 * from storage rather than from the click itself. The self-destruct time is picked in a separate
 * activity opened only after Buy.ask succeeds, and it comes back through onActivityResult.
 */
package com.evronex.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evronex.client.DoesUserExistResponse;
import com.evronex.client.Response;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.icrypt.Buy;
import com.evronex.icrypt.DlgSelectSelfDestructTime;
import com.evronex.icrypt.R;

public class FragmentSettingsPrivacy extends Fragment {
    /**
     * Widget fields are assigned in setScreenViews and read by every updateDisplay run, so they
     * must be set before the first refresh.
     */
    private CheckBox  btn_share_online_status;
    private CheckBox  btn_send_read_status;
    private CheckBox  btn_send_delivered_status;
    private CheckBox  btn_send_statistics;
    private TextView  text_expiration_time_value;
    private CheckBox  btn_display_photo_preview;
    /**
     * Request code for the self-destruct time dialog; onActivityResult acts only on results
     * carrying it.
     */
    private final int cTimeRequestCode = 0;

    public FragmentSettingsPrivacy() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_settings_privacy, container, false);

        setScreenViews(rootview);

        // The queued call asks the server about the current canonical username, and the
        // DoesUserExistResponse reply carries the three server-side privacy flags.
        CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("GetCurrentPrivacySettings") {
            @Override
            public boolean call(CommunicationManager.Client client) {
                client.doesUserExist(CryptPreference.getCanonicalUsername(), this);
                return true;
            }

            @Override
            public void onSuccess(Response _resp, CommunicationManager.ResponseCode responseCode) {
                // The cast relies on this call having issued doesUserExist, whose reply is a
                // DoesUserExistResponse.
                DoesUserExistResponse resp = (DoesUserExistResponse) _resp;
                CryptPreference.setShareOnlineStatus(resp.getShareOnlineStatus());
                CryptPreference.setSendReadStatus(resp.getSendReadStatus());
                CryptPreference.setSendDeliveredStatus(resp.getSendDeliveredStatus());
                // updateDisplay does nothing if this reply arrives after the fragment has
                // detached from its activity.
                updateDisplay();
            }

            @Override
            public void onFailure(Response resp, CommunicationManager.ResponseCode responseCode) {
                // On failure the widgets are redrawn from the values already stored locally.
                updateDisplay();
            }
        });

        return rootview;
    }

    /**
     * Makes the label view ifrom clickable and forwards each tap to the view ito through
     * performClick, so tapping the text toggles the checkbox and runs its listener as if the box
     * itself were tapped. Both ids must exist in rootview, or findViewById returns null.
     */
    private void redirectClicks(View rootview, int ifrom, int ito) {
        final View to = rootview.findViewById(ito);
        View from = rootview.findViewById(ifrom);
        from.setClickable(true);
        from.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                to.performClick();
            }
        });
    }

    private void setScreenViews(View rootview) {
        redirectClicks(rootview, R.id.text_online_status, R.id.btn_check_online);
        btn_share_online_status = (CheckBox) rootview.findViewById(R.id.btn_check_online);
        btn_share_online_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles itself before calling its click listener, so isChecked
                // already holds the new state.
                boolean checked = btn_share_online_status.isChecked();
                CryptPreference.setShareOnlineStatus(checked);
                // The server call gets the inverse of the checkbox: checked true is sent as false.
                // Null goes in the read and delivered slots, which this click leaves alone.
                CommunicationManager.INSTANCE().updatePrivacySettings(!checked, null, null);
                updateDisplay();
            }
        });

        redirectClicks(rootview, R.id.text_send_read_status, R.id.btn_send_read_status);
        btn_send_read_status = (CheckBox) rootview.findViewById(R.id.btn_send_read_status);
        btn_send_read_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = btn_send_read_status.isChecked();
                CryptPreference.setSendReadStatus(checked);
                Boolean setInvDelivered = null;
                // Turning read receipts on also turns delivered receipts on, locally and on the
                // server, so read status is never sent without delivered status.
                if (checked) {
                    CryptPreference.setSendDeliveredStatus(true);
                    setInvDelivered = false;
                }
                // Example: checking read sends (null, false, false). Unchecking it sends (null,
                // true, null) and leaves delivered as it was.
                CommunicationManager.INSTANCE().updatePrivacySettings(null, checked ? false : true,
                        setInvDelivered);
                updateDisplay();
            }
        });

        redirectClicks(rootview, R.id.text_send_delivered_status, R.id.btn_send_delivered_status);
        btn_send_delivered_status = (CheckBox) rootview.findViewById(R.id.btn_send_delivered_status);
        btn_send_delivered_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = btn_send_delivered_status.isChecked();
                CryptPreference.setSendDeliveredStatus(checked);
                Boolean setInvRead = null;
                // Turning delivered off also turns read off, which is the other half of the rule
                // kept by the read handler.
                if (!checked) {
                    CryptPreference.setSendReadStatus(false);
                    setInvRead = true;
                }
                // Example: unchecking delivered sends (null, true, true). Checking it sends (null,
                // null, false) and leaves read alone.
                CommunicationManager.INSTANCE().updatePrivacySettings(null, setInvRead, checked ? false
                        : true);
                updateDisplay();
            }
        });

        redirectClicks(rootview, R.id.text_send_statistics, R.id.btn_send_statistics);
        btn_send_statistics = (CheckBox) rootview.findViewById(R.id.btn_send_statistics);
        btn_send_statistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = btn_send_statistics.isChecked();
                // The statistics choice is only stored locally; no server update is made.
                CryptPreference.setAllowStatistics(checked);
                updateDisplay();
            }
        });

        // Here the label forwards to the value text itself, so a tap on either one runs the
        // listener set below.
        redirectClicks(rootview, R.id.text_expiration_time, R.id.text_expiration_time_value);
        text_expiration_time_value = (TextView) rootview.findViewById(R.id.text_expiration_time_value);
        text_expiration_time_value.setClickable(true);
        text_expiration_time_value.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time dialog opens only when Buy.ask reports success through onSuccess.
                Buy.ask(new Buy.OnBuy() {
                    @Override
                    public void onSuccess() {
                        selectSelfDestructTime();
                    }
                });
            }
        });

        redirectClicks(rootview, R.id.text_display_photo_preview, R.id.btn_display_photo_preview);
        btn_display_photo_preview = (CheckBox) rootview.findViewById(R.id.btn_display_photo_preview);
        btn_display_photo_preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = btn_display_photo_preview.isChecked();
                CryptPreference.setDisplayPhotoPreview(checked);
                updateDisplay();
            }
        });

        // This first fill runs after all six widget fields are assigned, because updateDisplay
        // dereferences each of them.
        updateDisplay();
    }

    private void selectSelfDestructTime() {
        // The current seconds are passed under "value" so the dialog can start from them;
        // onActivityResult reads the same key back.
        Intent intent = new Intent(getActivity(), DlgSelectSelfDestructTime.class);
        intent.putExtra("value", CryptPreference.getSelfDestructSeconds());
        startActivityForResult(intent, cTimeRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results with another request code are ignored.
        if (requestCode == cTimeRequestCode && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            // A result without "value" stores 0 seconds.
            int value = extras.getInt("value", 0);
            CryptPreference.setSelfDestructSeconds(value);
            updateDisplay();
        }
    }

    /**
     * This method is safe to call from network callbacks because it posts to the UI thread. It
     * does nothing once the fragment is detached, when getActivity() is null.
     */
    private void updateDisplay() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        // Work is posted to the activity's UI thread because callers include the network callbacks
        // in onCreateView.
        activity.runOnUiThread(new Runnable() {
            @SuppressLint("DefaultLocale")
            @Override
            public void run() {
                btn_share_online_status.setChecked(CryptPreference.getShareOnlineStatus());
                btn_send_read_status.setChecked(CryptPreference.getSendReadStatus());
                btn_send_delivered_status.setChecked(CryptPreference.getSendDeliveredStatus());
                btn_send_statistics.setChecked(CryptPreference.getAllowStatistics());
                btn_display_photo_preview.setChecked(CryptPreference.getDisplayPhotoPreview());

                // Splits the stored seconds into h:mm:ss. For example, 3725 gives 5 seconds, then
                // 62 minutes, which is 2 minutes and 1 hour, shown as "1:02:05". Hours are not
                // wrapped, so 90000 shows "25:00:00".
                int time = CryptPreference.getSelfDestructSeconds();
                int seconds = time % 60;
                time /= 60;
                int minutes = time % 60;
                time /= 60;
                int hours = time;
                text_expiration_time_value.setText(String
                        .format("%d:%02d:%02d", hours, minutes, seconds));
            }
        });

    }

    /**
     * Factory used by the settings container when the privacy tab is first selected.
     */
    public static Fragment newInstance() {
        return new FragmentSettingsPrivacy();
    }

}
