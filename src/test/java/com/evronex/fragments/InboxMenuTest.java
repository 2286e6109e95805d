/*
 * Exercises two inbox context-menu actions with a real signed-up account and a registered peer:
 * choosing a conversation avatar from the gallery, and removing conversations. Setup creates one
 * group and one private conversation with bob, opens the container activity and takes its first
 * fragment as the inbox. Each test drives the fragment's onContextItemSelected with a hand-built
 * menu item whose menu info points at the conversation's row. It confirms any dialog, then checks
 * the local database, the list adapter and the notifications bob receives through next.
 */
package com.evronex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evronex.client.GenericNotification;
import com.evronex.client.SomeoneLeftConversationNotification;
import com.evronex.common.CommunicationManager;
import com.evronex.common.DBManager;
import com.evronex.icrypt.ContentContainerActivity;
import com.evronex.icrypt.R;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.StartApp.Peer;
import com.evronex.models.Conversation;
import com.evronex.models.InboxModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

// Alice (the app) has a group and a private conversation with Bob, a second user, in her inbox.
@RunWith(RobolectricTestRunner.class)
public class InboxMenuTest {
    /**
     * Registered peer that gets what the server forwards; tests pull notifications with next,
     * giving the type expected.
     */
    private Peer bob;
    private String group;
    private String single;
    private ContentContainerActivity host;
    private FragmentContentInbox inbox;
    private ListView list;

    @Before
    public void openInbox() throws Exception {
        Activity activity = StartApp.begin("pass");
        StartApp.signUpApp();
        bob = Peer.register("bob");
        StartApp.addContact("bob");
        // Created with false, this is the conversation the removal test expects to be deleted
        // outright; the one created with true below is only hidden.
        group = CommunicationManager.INSTANCE().createConversation(activity, false, new String[] { "bob" });
        single = CommunicationManager.INSTANCE().createConversation(activity, true, new String[] { "bob" });
        host = Robolectric.buildActivity(ContentContainerActivity.class).setup().get();
        // The inbox is taken as the fragment at index 0, so setup relies on it being the first
        // fragment the activity attaches.
        inbox = (FragmentContentInbox) host.getSupportFragmentManager().getFragments().get(0);
        list = (ListView) host.findViewById(R.id.list_inbox);
        // Precondition for every test: both conversations are rows before any action runs.
        assertEquals(2, list.getAdapter().getCount());
    }

    @After
    public void close() {
        StartApp.end();
    }

    @Test
    public void aPickedAvatarIsSetOnTheConversationAndSentToItsMembers() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A blank 600 by 600 image written as PNG gives the picker a real file to decode.
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Item id 1003 is the one the test expects to launch the gallery pick for the group's row.
        assertTrue(inbox.onContextItemSelected(item(group, 1003)));
        Intent gallery = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // Hands the picked file back to the host as a successful result, which triggers storing
        // and sending the avatar.
        shadowOf(host).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertNotNull(DBManager.INSTANCE().getConversationAvatar(group));
        GenericNotification sent = bob.next(GenericNotification.class);
        assertEquals("updateConversationAvatar", sent.getSubtype());
        assertEquals(group, sent.getData(0));
        // The avatar travels as MIME Base64 in the second data slot; only a non-empty decode is
        // checked.
        assertTrue(Base64.getMimeDecoder().decode(sent.getData(1)).length > 0);
    }

    @Test
    public void removingHidesAPrivateConversationAndLeavesAGroup() throws Exception {
        // The first removal must drop the row but keep the record; the second must delete the
        // record and tell bob that alice left.
        remove(single);
        assertEquals(1, list.getAdapter().getCount());
        assertNotNull(Conversation.get(single));
        remove(group);
        assertNull(Conversation.get(group));
        assertEquals(0, list.getAdapter().getCount());
        SomeoneLeftConversationNotification left = bob.next(SomeoneLeftConversationNotification.class);
        assertEquals(group, left.getConversationId());
        assertEquals("alice", left.getUsername());
    }

    /**
     * Item 1001 opens a confirmation dialog; after the positive click the main looper is idled so
     * the list refresh runs before counts are read.
     */
    private void remove(String conversationId) {
        assertTrue(inbox.onContextItemSelected(item(conversationId, 1001)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    // The context menu item as the list builds it for the long-pressed row of the conversation.
    private RoboMenuItem item(String conversationId, int itemId) {
        // Finds the row by comparing each adapter item's id with the conversation's record id, so
        // the position does not depend on list order.
        int row = 0;
        while (((InboxModel) list.getAdapter().getItem(row)).getId() != Conversation.getRecordId(conversationId))
            row++;
        // Copied into a final local so the anonymous subclass below can capture it.
        final int position = row;
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Rebuilt on each call from a fresh row view, the position and the adapter's item
                // id, as the list supplies them for a long press.
                return new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
            }
        };
    }
}
