/*
 * Checks what the first main screen restores on a second device logged in as alice, with her
 * tablet as the first. The tablet and Bob first set up a contact, both avatars, a conversation and
 * a message; the app then logs in, waits until the server lists two keys for alice, makes two
 * groups, and stops its client while Bob and the tablet write more. Setting the reload flag,
 * reconnecting and opening the main screen then restore the history, and the wait on the flag
 * being cleared marks the end of it. The asserts then check Bob's single key, both avatars, which
 * messages came back and with what sender, and the inbox.
 */
package com.evronex.listeners;

import static com.evronex.icrypt.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.ListView;

import com.evronex.client.CreateConversationResponse;
import com.evronex.client.GetUserPublicKeysResponse;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.icrypt.ContentContainerActivity;
import com.evronex.icrypt.R;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.StartApp.Peer;
import com.evronex.models.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

// alice has used her tablet with Bob; she then signs in on this device, which is closed again before
// its first main screen while they write on. The first main screen restores everything it can read.
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    @Test
    public void firstRunOnASecondDeviceRestoresContactsKeysAvatarsAndReadableHistory() throws Exception {
        StartApp.begin("pass");
        try {
            // alice's tablet is registered first, so it holds her first key.
            Peer tablet = Peer.register("alice"), bob = Peer.register("bob");
            tablet.call((c, cb) -> c.addContactByUsername("bob", "", cb));
            bob.call((c, cb) -> c.editUser(null, null, null, null, null, null, png(), null, null, null, cb));
            tablet.call((c, cb) -> c.editUser(null, null, null, null, null, null, png(), null, null, null, cb));
            String conv = ((CreateConversationResponse) bob.call((c, cb) -> c.createConversation(true, new String[] { "alice" }, cb))).getConversationId();
            // Sent before this device had a key of its own.
            String before = bob.send(conv, new String[] { "alice" }, "before this device", null, null);

            StartApp.logInApp();
            // Two keys for alice, the tablet's and the app's, show the login has reached the
            // server.
            waitFor(() -> ((GetUserPublicKeysResponse) tablet.call((c, cb) -> c.getUserPublicKeys("alice", cb))).getKeys().length == 2);
            // Two groups started here and left empty are hidden once the history is restored.
            CommunicationManager.INSTANCE().createConversation(null, false, new String[] { "bob" });
            CommunicationManager.INSTANCE().createConversation(null, false, new String[] { "bob" });
            // Everything sent from here on happens while the app's client is stopped.
            CommunicationManager.INSTANCE().stopClient();
            String away = bob.send(conv, new String[] { "alice" }, "while you were away", null, null);
            // The tablet marks Bob's message as seen before this device loads it.
            tablet.call((c, cb) -> c.setMessageAsSeen(away, false, cb));
            // The tablet writes as alice to alice and bob, so this copy should count as the app's
            // own.
            String mine = tablet.send(conv, new String[] { "alice", "bob" }, "from my tablet", null, null);

            // Setting the reload flag asks for the history to be restored on reconnecting.
            CryptPreference.setReloadMessagesStatus(true);
            CommunicationManager.INSTANCE().resumeServerConnection(false);
            waitFor(CommunicationManager.INSTANCE()::isConnected);
            ListView inbox = (ListView) Robolectric.buildActivity(ContentContainerActivity.class).setup().get().findViewById(R.id.list_inbox);
            // The flag is cleared again once restoring has run.
            waitFor(() -> !CryptPreference.getReloadMessagesStatus());

            // Bob has exactly one stored key, his only device's.
            assertEquals(1, DBManager.INSTANCE().getContactPublicKey(DBManager.INSTANCE().getContactIdByUserName("bob")).size());
            assertNotNull(waitFor(() -> DBManager.INSTANCE().getAvatarByContactServerId(DBManager.INSTANCE().getContactServerIdByUserName("bob"), false)));
            assertNotNull(waitFor(CryptPreference::getAvatar));
            // The message from before this device existed is not restored.
            assertNull(Conversation.getMessageFromAny(before));
            // The message sent while away comes back decrypted with its text, though the tablet
            // had already marked it seen.
            assertTrue(Conversation.getMessageFromAny(away).isDecrypted());
            assertEquals("while you were away", Conversation.getMessageFromAny(away).get().getMessageText().toString());
            // A null sender marks the tablet's message as alice's own.
            assertNull(Conversation.getMessageFromAny(mine).get().getSender());
            waitFor(() -> inbox.getAdapter().getCount() == 1);
        } finally {
            StartApp.end();
        }
    }

    /**
     * Builds a blank 30×30 ARGB bitmap and returns its PNG bytes as Base64, the form editUser
     * takes.
     */
    private static String png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
