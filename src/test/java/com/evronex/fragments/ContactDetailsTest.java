/*
 * Robolectric tests of the contact details popup for bob and of the add-contact popup, run against
 * the server that StartApp starts. Every test starts from one setup: the app signs up as alice,
 * Bob registers, a second device logs in on alice's account, Bob is added as a contact and his
 * details screen is built. The tests check each change on the screen in the local database through
 * DBManager, and on the server by reading alice's whole contact list through that second device.
 */
package com.evronex.fragments;

import static com.evronex.icrypt.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evronex.client.Contact;
import com.evronex.client.GetEntireContactListResponse;
import com.evronex.common.DBManager;
import com.evronex.icrypt.PopupAddContact;
import com.evronex.icrypt.PopupContactInformation;
import com.evronex.icrypt.R;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.StartApp.Peer;
import com.github.johnpersano.supertoasts.SuperToast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

// Alice (the app) has Bob as a contact; her tablet, a second device on her account, reads her
// contact list from the server.
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest {
    /**
     * A second session on alice's account, used only by bobOnServer to read her contacts as the
     * server keeps them.
     */
    private Peer tablet;
    private Activity details;

    /**
     * Bob registers before addContact so that adding him can find him, and the tablet logs in only
     * after signUpApp has created the alice account it uses.
     */
    @Before
    public void openBobsDetails() throws Exception {
        StartApp.begin("pass");
        StartApp.signUpApp();
        Peer.register("bob");
        tablet = Peer.loginAs("alice", "alice-tablet");
        StartApp.addContact("bob");
        // The "username" extra picks the contact the screen shows; setup() drives the activity
        // through create, start and resume.
        details = Robolectric.buildActivity(PopupContactInformation.class,
                new Intent(RuntimeEnvironment.getApplication(), PopupContactInformation.class).putExtra("username", "bob")).setup().get();
    }

    /**
     * JUnit runs this after every test, pass or fail, so each test gets its own StartApp.begin and
     * end.
     */
    @After
    public void close() {
        StartApp.end();
    }

    @Test
    public void aCustomNameIsShownAndStoredOnTheServerAndAnEmptyOneRefused() throws Exception {
        // An empty name is refused with a toast; a real one then shows as the custom name over the
        // username in parentheses.
        rename("");
        assertEquals("Name can't be empty", ShadowToast.getTextOfLatestToast());
        rename("Bobby");
        assertEquals("Bobby\n(bob)", ((TextView) details.findViewById(R.id.contact_username)).getText().toString());
        // The server is updated asynchronously, so its copy is polled rather than read once.
        waitFor(() -> "Bobby".equals(bobOnServer().getCustomName()));
    }

    @Test
    public void blockingAndUnblockingReachTheServer() throws Exception {
        Button block = (Button) details.findViewById(R.id.btn_block_contact);
        block.performClick();
        // The button text flips only once the block has gone through, so waiting on it orders the
        // local and server checks after that.
        waitFor(() -> details.getString(R.string.unblock_contact).equals(block.getText().toString()));
        assertTrue(DBManager.INSTANCE().isContactBlocked("bob"));
        assertTrue(bobOnServer().getBlocked());

        block.performClick();
        waitFor(() -> details.getString(R.string.block_contact).equals(block.getText().toString()));
        assertFalse(DBManager.INSTANCE().isContactBlocked("bob"));
        assertFalse(bobOnServer().getBlocked());
    }

    @Test
    public void aBlockAnsweredAfterTheScreenIsLeftIsKept() throws Exception {
        ActivityController<PopupContactInformation> left = Robolectric.buildActivity(PopupContactInformation.class,
                new Intent(RuntimeEnvironment.getApplication(), PopupContactInformation.class).putExtra("username", "bob")).setup();
        // The click and the full pause, stop and destroy of the screen all happen while the server
        // is held, so the answer can only reach a destroyed activity.
        synchronized (StartApp.server) { // the server answers once the screen is left
            left.get().findViewById(R.id.btn_block_contact).performClick();
            left.pause().stop().destroy();
        }
        waitFor(() -> DBManager.INSTANCE().isContactBlocked("bob"));
        // The extra half second lets any late handler run before the "Comms" log is searched for
        // lines starting with "Crash".
        Thread.sleep(500);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Comms"))
            assertFalse(item.msg, item.msg.startsWith("Crash"));
    }

    @Test
    public void anEmptyUsernameIsNotLookedUp() throws Exception {
        SuperToast.cancelAllSuperToasts(); // the popup of the contact added before
        PopupAddContact screen = Robolectric.buildActivity(PopupAddContact.class).setup().get();
        screen.findViewById(R.id.btn_find_add).performClick();
        // Advances the main looper in steps of 100 ms, up to 50 steps, until the popup appears.
        for (int i = 0; i < 50 && !StartApp.popupShown("Please provide username"); i++)
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(StartApp.popupShown("Please provide username"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void recreatedDetailsHoldOneContactInfo() {
        ActivityController<PopupContactInformation> screen = Robolectric.buildActivity(PopupContactInformation.class,
                new Intent(RuntimeEnvironment.getApplication(), PopupContactInformation.class).putExtra("username", "bob")).setup();
        // recreate tears the activity down and builds it again; the holder must then have one
        // child, not one for each creation.
        screen.recreate();
        assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.index_holder)).getChildCount());
    }

    /**
     * Opens the name dialog, types the name and confirms it, then idles the main looper so the
     * toast and label update have run before the caller asserts.
     */
    private void rename(String name) {
        details.findViewById(R.id.edit_Contact_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns null when the server's list has no bob.
     */
    private Contact bobOnServer() throws Exception {
        for (Contact c : ((GetEntireContactListResponse) tablet.call((cl, cb) -> cl.getEntireContactList(cb))).getContacts())
            if (c.getUserName().equals("bob"))
                return c;
        return null;
    }
}
