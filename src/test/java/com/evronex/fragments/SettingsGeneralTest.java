/*
 * Tests the general settings tab for alice, signed in with bob as a contact: logging out, deleting
 * the account, changing the password, removing all messages, and the push and vibrate switches.
 * Prompts are answered with answer and confirmed with ok. Effects on the server are checked
 * through bob's notifications, or by calling the server as bob and mapping the status through
 * code.
 */
package com.evronex.fragments;

import static com.evronex.icrypt.StartApp.answer;
import static com.evronex.icrypt.StartApp.awaitDialog;
import static com.evronex.icrypt.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;

import com.evronex.client.LoginWithUsernameResponse;
import com.evronex.client.OnlineStatusNotification;
import com.evronex.client.RemoveAllMessagesFromUserNotification;
import com.evronex.client.Response;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CommunicationManager.ResponseCode;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.icrypt.R;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.StartApp.Peer;
import com.evronex.icrypt.SubscriptionType;
import com.evronex.icrypt.iCryptApp;
import com.evronex.models.Conversation;
import com.evronex.models.MessageID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsGeneralTest {
    private Peer bob;
    private SettingContainerActivity settings;

    @Before
    public void openGeneralTab() throws Exception {
        bob = StartApp.signInWithBob("pass");
        settings = StartApp.openSettings(R.id.radio_general);
    }

    @After
    public void close() {
        StartApp.end();
    }

    @Test
    public void logOutReturnsToSignUpWithLocalDataGoneAndAccountKept() throws Exception {
        // a request still unanswered: the old connection is closed all the same, so Bob sees Alice go offline
        CommunicationManager.INSTANCE().addBusyCount(1);
        // The logout is confirmed, then the test waits for the sign-up screen before checking that
        // bob sees alice go offline.
        settings.findViewById(R.id.buttonLogOut).performClick();
        ok();
        StartApp.awaitSignUp();
        assertFalse(bob.next(OnlineStatusNotification.class).isOnline());
        // Local token and contacts are gone, while the server still reports the account.
        assertNull(CryptPreference.getAuthToken());
        assertFalse(DBManager.INSTANCE().existsContact("bob"));
        assertEquals(ResponseCode.UserExists, code(bob.call((c, cb) -> c.doesUserExist("alice", cb))));
    }

    @Test
    public void deletingTheAccountNeedsItsPassword() throws Exception {
        settings.findViewById(R.id.buttonDeleteAccount).performClick();
        // A wrong password is refused with the server's error code and the account stays; the
        // right one signs out and removes the user.
        answer("wrong");
        awaitDialog("Failed to delete account! Error code was 'ErrorCouldNotRemoveUser'");
        settings.findViewById(R.id.buttonDeleteAccount).performClick();
        answer("secret");
        StartApp.awaitSignUp();
        assertNull(CryptPreference.getAuthToken());
        assertEquals(ResponseCode.UserDoesNotExist, code(bob.call((c, cb) -> c.doesUserExist("alice", cb))));
    }

    @Test
    public void passwordChangesOnlyWithTheOldOneAndAMatchingConfirmation() throws Exception {
        // Three attempts in turn: mismatched confirmation, wrong old password, then success, each
        // checked by the dialog it ends with.
        changePassword("secret", "new1", "new2");
        awaitDialog("New password does not match confirmation password!");
        changePassword("wrong", "new1", "new1");
        awaitDialog("Failed to change account password! Error code was 'ErrorPasswordNotChanged'");
        changePassword("secret", "new1", "new1");
        awaitDialog("Account password successfully changed.");
        // The new password must work for a fresh login, made on bob's connection under another
        // device name.
        assertTrue(bob.call((c, cb) -> c.loginWithUsername("alice-laptop", "android", null, "alice", "new1", cb)) instanceof LoginWithUsernameResponse);
    }

    @Test
    public void removeAllMessagesPushAndVibrateSwitches() throws Exception {
        // All my messages: this device's copies go and the server tells the others.
        Conversation.findOrCreate(new String[] { "bob" }, "conversation-1", true, true);
        // One stored message gives the removal something to delete.
        Conversation.addMessage(MessageID.create("conversation-1"), null, "hello", DBManager.formatDate(new java.util.Date()), null, true, 0, 0, true);
        assertEquals(1, Conversation.getAllMessages().size());
        iCryptApp.setSubscriptionType(SubscriptionType.Premium);
        settings.findViewById(R.id.button_remove_messages).performClick();
        // After the confirmation, bob gets the notice and local conversations and messages are
        // expected to empty.
        StartApp.idle(0);
        ok();
        bob.next(RemoveAllMessagesFromUserNotification.class);
        waitFor(() -> Conversation.all().isEmpty());
        assertTrue(Conversation.getAllMessages().isEmpty());

        // Push notifications (long press on Log Out): registered once the inbox is reached, then off and on again.
        iCryptApp.setReachedInbox();
        // Registration is expected only once the inbox is reached; each long press on Log Out then
        // toggles it and its stored status.
        waitFor(() -> "registered".equals(CryptPreference.getPushTokenStatus()));
        settings.findViewById(R.id.buttonLogOut).performLongClick();
        awaitDialog("Push notifications disabled");
        waitFor(() -> CryptPreference.getPushTokenStatus() == null);
        settings.findViewById(R.id.buttonLogOut).performLongClick();
        awaitDialog("Push notifications enabled");
        waitFor(() -> "registered".equals(CryptPreference.getPushTokenStatus()));

        // Vibrate is kept.
        CheckBox vibrate = (CheckBox) settings.findViewById(R.id.btn_check_vibrate);
        // Flips whatever state the box starts in and expects the stored value to follow.
        boolean was = vibrate.isChecked();
        vibrate.performClick();
        assertEquals(!was, CryptPreference.getVibrateStatus());
    }

    /**
     * Three prompts in order: old password, new password, confirmation.
     */
    private void changePassword(String old, String new1, String new2) {
        settings.findViewById(R.id.buttonChangePassword).performClick();
        answer(old);
        answer(new1);
        answer(new2);
    }

    /**
     * Idles first so the latest dialog is the one just requested, then accepts it.
     */
    private static void ok() {
        StartApp.idle(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Status codes are ResponseCode ordinals; a code outside the enum's range throws
     * ArrayIndexOutOfBoundsException.
     */
    private static ResponseCode code(Response r) {
        return ResponseCode.values()[r.getStatusCode()];
    }
}
