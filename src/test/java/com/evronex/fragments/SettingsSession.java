package com.evronex.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.evronex.common.CommunicationManager;
import com.evronex.common.DBManager;
import com.evronex.icrypt.DlgSignUpWithUsernameOrPhoneNumber;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.SubscriptionType;
import com.evronex.icrypt.iCryptApp;
import com.evronex.models.Conversation;
import com.evronex.server.MessagingServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Alice signed up on this app (password "secret") against a fresh server, with bob, her contact, on
 * another install that has her as a contact too; the settings screen is then opened as from the inbox.
 */
class SettingsSession {
    final MessagingServer server;
    final Peer bob;

    SettingsSession(String passphrase) throws Exception {
        server = MessagingServer.start(iCryptApp.getServerPort());
        iCryptApp.setCurrentContext(Robolectric.setupActivity(Activity.class));
        // as every app screen does when it starts (an earlier test's server is gone)
        CommunicationManager.INSTANCE().resumeServerConnection(false);
        assertTrue(DBManager.INSTANCE().openDatabase(true, passphrase));
        bob = Peer.register("bob");
        Peer.signUpApp();
        bob.call((c, cb) -> c.addContactByUsername("alice", "", cb));
        DBManager.INSTANCE().insertContact("id-bob", null, "bob", null, null, false);
        // as DlgGenerateInitialKey does after the first key: this device's key is kept locally
        DBManager.INSTANCE().getMyDeviceData();
    }

    void close() {
        DBManager.INSTANCE().closeDatabase();
        Conversation.discardAllData();
        iCryptApp.setSubscriptionType(SubscriptionType.Free);
        bob.client.stop();
        server.stop();
    }

    /** The settings screen with the given tab chosen (its radio button's id, or 0 for the first). */
    static SettingContainerActivity open(int tab) {
        SettingContainerActivity settings = Robolectric.buildActivity(SettingContainerActivity.class).setup().get();
        if (tab != 0)
            settings.findViewById(tab).performClick();
        idle();
        return settings;
    }

    /** The shown tab's view with this id (the tabs reuse some ids). */
    static View inTab(SettingContainerActivity settings, int id) {
        for (Fragment f : settings.getSupportFragmentManager().getFragments())
            if (f != null && f.isVisible())
                return f.getView().findViewById(id);
        return null;
    }

    /** Waits until the app, logged out, routes on to the sign-up screen again. */
    static void awaitSignUp() {
        Activity shown = StartApp.awaitStarted();
        while (!(shown instanceof DlgSignUpWithUsernameOrPhoneNumber))
            shown = StartApp.awaitStarted();
    }

    /** Types into the latest dialog's own text field and presses its positive button. */
    static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View field = shadowOf(dialog).getView();
        ((EditText) field).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits until the latest dialog shows this message. */
    static void awaitDialog(String message) throws Exception {
        Peer.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
