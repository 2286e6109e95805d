/*
 * Tests the privacy tab: read, delivered and online switches that live on the server, switches
 * kept only on the device, and the default message expiration. Server state is read back by asking
 * about alice as bob, whose answer carries her privacy flags. One test destroys the screen while
 * the server's monitor is held, so the flags arrive afterwards. It checks they are still stored
 * and that nothing starting with "Crash" is logged.
 */
package com.evronex.fragments;

import static com.evronex.icrypt.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evronex.client.DoesUserExistResponse;
import com.evronex.common.CryptPreference;
import com.evronex.icrypt.DlgSelectSelfDestructTime;
import com.evronex.icrypt.R;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.StartApp.Peer;
import com.evronex.icrypt.SubscriptionType;
import com.evronex.icrypt.iCryptApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsPrivacyTest {
    private Peer bob;

    @Before
    public void signIn() throws Exception {
        bob = StartApp.signInWithBob("pass");
    }

    @After
    public void close() {
        StartApp.end();
    }

    @Test
    public void privacySwitchesAreReadFromTheServerAndSentToIt() throws Exception {
        // Read receipts were turned off on alice's other device.
        Peer.loginAs("alice", "alice-tablet").call((c, cb) -> c.editUser(null, null, null, null, null, null, null, null, "true", null, cb));

        // The screen loads the flags from the server, so read unchecks only once the answer
        // arrives; online and delivered stay on.
        SettingContainerActivity settings = StartApp.openSettings(R.id.radio_privacy);
        CheckBox online = (CheckBox) settings.findViewById(R.id.btn_check_online);
        CheckBox read = (CheckBox) settings.findViewById(R.id.btn_send_read_status);
        CheckBox delivered = (CheckBox) settings.findViewById(R.id.btn_send_delivered_status);
        waitFor(() -> !read.isChecked());
        assertTrue(online.isChecked() && delivered.isChecked());

        // Clicking the label toggles the online setting; each change is polled on the server.
        settings.findViewById(R.id.text_online_status).performClick();
        waitFor(() -> !server().getShareOnlineStatus());
        read.performClick();
        waitFor(() -> server().getSendReadStatus());
        // Turning delivered off also turns read off, and both reach the server and the local
        // preference.
        delivered.performClick();
        assertFalse(read.isChecked());
        waitFor(() -> !server().getSendReadStatus() && !server().getSendDeliveredStatus());
        assertFalse(CryptPreference.getSendReadStatus());
    }

    @Test
    public void theServersSwitchesAreKeptWhenTheScreenIsLeftBeforeTheyArrive() throws Exception {
        Peer.loginAs("alice", "alice-tablet").call((c, cb) -> c.editUser(null, null, null, null, null, null, null, null, "true", null, cb));
        // A separate activity is built so it can be destroyed while its request is pending.
        ActivityController<SettingContainerActivity> left = Robolectric.buildActivity(SettingContainerActivity.class).setup();
        synchronized (StartApp.server) { // the server answers once the screen is left
            // The tab switch asks the server for the flags while it is held, so the answer comes
            // only after destroy.
            left.get().findViewById(R.id.radio_privacy).performClick();
            StartApp.idle(0);
            left.pause().stop().destroy();
        }
        // The late answer must still update the preference; the sleep gives any later failure time
        // to appear under the "Comms" tag.
        waitFor(() -> !CryptPreference.getSendReadStatus());
        Thread.sleep(500);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Comms"))
            assertFalse(item.msg, item.msg.startsWith("Crash"));
    }

    @Test
    public void localSwitchesAndDefaultExpirationAreKept() throws Exception {
        SettingContainerActivity settings = StartApp.openSettings(R.id.radio_privacy);
        // Statistics and photo preview are checked right after the clicks, with no server wait.
        settings.findViewById(R.id.btn_send_statistics).performClick();
        settings.findViewById(R.id.text_display_photo_preview).performClick();
        assertFalse(CryptPreference.getAllowStatistics());
        assertFalse(CryptPreference.getDisplayPhotoPreview());

        // The default expiration is for paying users: free ones are asked to buy.
        TextView expiration = (TextView) settings.findViewById(R.id.text_expiration_time_value);
        // A free user gets a dialog and no picker is started.
        expiration.performClick();
        StartApp.idle(0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(settings).getNextStartedActivity());

        iCryptApp.setSubscriptionType(SubscriptionType.Premium);
        expiration.performClick();
        StartApp.idle(0);
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(DlgSelectSelfDestructTime.class.getName(), picker.getComponent().getClassName());
        // The picker returns seconds in the "value" extra; 3725 is stored unchanged.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("value", 3725));
        StartApp.idle(0);
        assertEquals(3725, CryptPreference.getSelfDestructSeconds());

        // A new visit shows what was kept.
        settings = StartApp.openSettings(R.id.radio_privacy);
        assertFalse(((CheckBox) settings.findViewById(R.id.btn_send_statistics)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.btn_display_photo_preview)).isChecked());
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds, shown as "1:02:05".
        assertEquals("1:02:05", ((TextView) settings.findViewById(R.id.text_expiration_time_value)).getText().toString());
    }

    /**
     * Reads alice's flags through bob's doesUserExist call, cast to the response type that carries
     * them.
     */
    private DoesUserExistResponse server() throws Exception {
        return (DoesUserExistResponse) bob.call((c, cb) -> c.doesUserExist("alice", cb));
    }
}
