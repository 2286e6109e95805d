/*
 * These Robolectric tests cover the settings security tab: setting, changing and removing the
 * database passphrase; unlocking after a restart; and generating and resending a key pair. Before
 * each test, signInWithBob starts a fresh server and database with the default passphrase, signs
 * alice up in the app, registers bob as a peer contact and opens settings on the security tab.
 * After each test, end() stops the client, the server and the database. The helpers at the bottom
 * fill EditTexts and click buttons. popup() turns the intent recorded by btn_pin into a live
 * passphrase popup.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evronex.client.NewPublicKeyNotification;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.icrypt.ContentContainerActivity;
import com.evronex.icrypt.DlgUnlockDatabase;
import com.evronex.icrypt.PopupNewDatabasePassphrase;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SettingsSecurityTest {
    /**
     * bob is the peer install returned by signInWithBob. awaitKeyAtBob reads the notifications
     * pushed to it.
     */
    private Peer bob;
    private SettingContainerActivity settings;

    @Before
    public void openSecurityTab() throws Exception {
        bob = StartApp.signInWithBob(iCryptApp.getDefaultPassphrase());
        settings = StartApp.openSettings(R.id.radio_security);
    }

    @After
    public void close() {
        StartApp.end();
    }

    @Test
    public void passphraseIsEnabledChangedAndDisabledOnlyWithValidEntries() {
        // The session opened the database with the default passphrase, so the button offers to
        // enable security.
        assertEquals("ENABLE PASSPHRASE SECURITY", ((Button) settings.findViewById(R.id.btn_pin)).getText().toString());
        PopupNewDatabasePassphrase popup = popup();
        // The test expects both hidden sections to be gone in the first popup, while no passphrase
        // is set.
        assertEquals(View.GONE, popup.findViewById(R.id.hide1).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.hide2).getVisibility());
        // With mismatched new entries, the test expects the repeat field to be emptied.
        change(popup, "", "abc", "abd");
        assertEquals("", text(popup, R.id.new_passphrase_again));
        // With all fields empty, a toast asks for a new passphrase.
        change(popup, "", "", "");
        assertEquals("You must provide a new passphrase.", ShadowToast.getTextOfLatestToast());
        change(popup, "", "s3cret", "s3cret");
        assertTrue(popup.isFinishing());
        assertEquals(1, CryptPreference.getIsEncryptedDatabase());

        // Each click of btn_pin opens a new popup. From here on a passphrase is set, so a change
        // is tried in order: with no old passphrase, with a wrong one, then with the right one.
        popup = popup();
        change(popup, "", "n3w", "n3w");
        assertEquals("You must provide the current passphrase.", ShadowToast.getTextOfLatestToast());
        change(popup, "wrong", "n3w", "n3w");
        assertEquals("The existing passphrase that you entered is incorrect.", ShadowToast.getTextOfLatestToast());
        change(popup, "s3cret", "n3w", "n3w");
        assertTrue(popup.isFinishing());
        assertTrue(DBManager.INSTANCE().verifyCurrentPassphrase("n3w"));

        // Removal uses its own field and btn_disable. "s3cret" was replaced by "n3w", so the first
        // try leaves the popup open.
        popup = popup();
        type(popup, R.id.old_passphrase_remove, "s3cret");
        popup.findViewById(R.id.btn_disable).performClick();
        assertFalse(popup.isFinishing());
        type(popup, R.id.old_passphrase_remove, "n3w");
        popup.findViewById(R.id.btn_disable).performClick();
        assertTrue(popup.isFinishing());
        // After removal, the database is back on the default passphrase and the preference flag
        // returns to 0.
        assertTrue(DBManager.INSTANCE().isUsingDefaultPassphrase());
        assertEquals(0, CryptPreference.getIsEncryptedDatabase());
    }

    @Test
    public void nextStartAsksForThePassphraseAndFiveWrongTriesLogOut() {
        change(popup(), "", "s3cret", "s3cret");
        // Closing the database makes launch's splash route to DlgUnlockDatabase instead of the
        // inbox.
        DBManager.INSTANCE().closeDatabase();
        DlgUnlockDatabase unlock = (DlgUnlockDatabase) StartApp.launch();
        // Four wrong tries show an alert but stay on the unlock screen, and the right passphrase
        // still reaches the inbox. The counter is checked again below with five tries.
        for (int i = 0; i < 4; i++)
            unlockWith(unlock, "wrong");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        unlockWith(unlock, "s3cret");
        assertEquals(ContentContainerActivity.class, StartApp.awaitStarted().getClass());

        DBManager.INSTANCE().closeDatabase();
        unlock = (DlgUnlockDatabase) StartApp.launch();
        // Five wrong tries log the user out: the app routes back to sign-up and the auth token is
        // cleared.
        for (int i = 0; i < 5; i++)
            unlockWith(unlock, "wrong");
        StartApp.awaitSignUp();
        assertNull(CryptPreference.getAuthToken());
    }

    @Test
    public void newKeyPairIsGeneratedForPayingUsersAndTheKeyCanBeResent() throws Exception {
        // The test sets the subscription to Premium before pressing btn_set. It then polls through
        // waitFor (300 rounds of 100 ms) until the size label reads "4096 bits".
        iCryptApp.setSubscriptionType(SubscriptionType.Premium);
        StartApp.inTab(settings, R.id.btn_set).performClick();
        waitFor(() -> "4096 bits".equals(text(settings, R.id.key_generated_size)));
        String key = Base64.getEncoder().encodeToString(CryptPreference.getRsaPublicKey());
        awaitKeyAtBob(key);

        // A long click sends the existing key again rather than making a new one, so bob receives
        // the same key a second time.
        StartApp.inTab(settings, R.id.btn_set).performLongClick();
        assertEquals("Resending current public key", ShadowToast.getTextOfLatestToast());
        awaitKeyAtBob(key);
    }

    @Test
    public void leavingWhileANewKeyIsMadeDoesNotCrash() throws Exception {
        iCryptApp.setSubscriptionType(SubscriptionType.Premium);
        // This activity is built here instead of using the session's screen, so that it can be
        // destroyed while the key is still being made.
        ActivityController<SettingContainerActivity> left = Robolectric.buildActivity(SettingContainerActivity.class).setup();
        left.get().findViewById(R.id.radio_security).performClick();
        StartApp.idle(0);
        StartApp.inTab(left.get(), R.id.btn_set).performClick();
        left.pause().stop().destroy();
        // Joining every thread named newKeyThread waits for the generation to end before the
        // stored size and the logs are checked.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("newKeyThread"))
                t.join();
        assertEquals(4096, CryptPreference.getRsaKeySize());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ExceptionHandler"))
            assertFalse(item.msg, item.msg.contains("'newKeyThread'"));
    }

    private void awaitKeyAtBob(String key) throws Exception {
        // Reads bob's pushed notifications one at a time until one carries this key. Whitespace is
        // stripped first, so a line-wrapped copy still matches.
        while (!key.equals(bob.next(NewPublicKeyNotification.class).getPublicKeyBase64().replaceAll("\\s", ""))) {
        }
    }

    /**
     * The click only records the start intent. Building the activity from that intent makes the
     * popup usable.
     */
    private PopupNewDatabasePassphrase popup() {
        settings.findViewById(R.id.btn_pin).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(PopupNewDatabasePassphrase.class, started).setup().get();
    }

    /**
     * An empty string clears the field, which is how "no old passphrase" is entered.
     */
    private static void change(Activity popup, String old, String new1, String new2) {
        type(popup, R.id.old_passphrase, old);
        type(popup, R.id.new_passphrase, new1);
        type(popup, R.id.new_passphrase_again, new2);
        popup.findViewById(R.id.btn_change).performClick();
    }

    private static void unlockWith(Activity unlock, String passphrase) {
        type(unlock, R.id.edit_txt_pin, passphrase);
        unlock.findViewById(R.id.btn_ok_security).performClick();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
