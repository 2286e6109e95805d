/*
 * Tests what the app does as alice with messages from others and from her own second device. Bob,
 * not yet a contact, starts a conversation and sends a text, a PNG photo and a location; a tablet
 * logged in as alice sends one as well. Each test starts from a freshly signed-up app with a
 * resumed ContentContainerActivity whose inbox list is kept in a field. The row helper renders
 * inbox row 0, and shown reads the visible chat rows. Checks cover the unread counter, status
 * line, notification sound, delivery state, decrypted texts after opening the chat, and that
 * another user's avatar is not stored as the app's own.
 */
package com.evronex.listeners;

import static com.evronex.icrypt.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.TextView;

import com.evronex.client.CreateConversationResponse;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.icrypt.ContentContainerActivity;
import com.evronex.icrypt.R;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.UserConversationActivity;
import com.evronex.icrypt.StartApp.Peer;
import com.evronex.models.Conversation;
import com.evronex.models.Message.MessageStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Bob, whom the app does not know yet, starts a conversation with alice (the app) and sends a text,
// a photo and a location; alice's own other device sends one too.
@RunWith(RobolectricTestRunner.class)
public class IncomingMessagesTest {
    /**
     * Set in start before each test; row reads its first entry.
     */
    private ListView inbox;

    @Before
    public void start() throws Exception {
        StartApp.begin("pass");
        StartApp.signUpApp();
        ContentContainerActivity host = Robolectric.buildActivity(ContentContainerActivity.class).setup().get();
        inbox = (ListView) host.findViewById(R.id.list_inbox);
    }

    @After
    public void stop() {
        StartApp.end();
    }

    @Test
    public void textPhotoAndLocationFromAnUnknownSenderArriveWithUnreadCountSoundAndOpenDecrypted() throws Exception {
        List<MediaPlayer> sounds = new CopyOnWriteArrayList<>();
        // Robolectric's ShadowMediaPlayer needs media info for any data source it is given; this
        // provider returns a default one for every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Records every MediaPlayer the app creates; the copy-on-write list lets the waitFor
        // condition read it while the listener may add to it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        Peer bob = Peer.register("bob");
        String conv = ((CreateConversationResponse) bob.call((c, cb) -> c.createConversation(true, new String[] { "alice" }, cb))).getConversationId();
        String[] alice = { "alice" };

        String text = bob.send(conv, alice, "hi alice", null, null);
        waitFor(() -> inbox.getAdapter().getCount() == 1 && "1".equals(row(R.id.txt_msg_counter)));
        // The inbox row announces an encrypted message instead of showing its text.
        assertEquals("new encrypted message", row(R.id.txt_user_status));
        assertEquals("hi alice", Conversation.getMessageFromAny(text).get().getMessageText().toString());
        // Bob was unknown to the app, yet a key for him must now be stored.
        assertTrue(DBManager.INSTANCE().existsKeyForContactByName("bob"));
        // The message sound is taken to be the first player created, and it must be playing.
        waitFor(() -> !sounds.isEmpty() && sounds.get(0).isPlaying());

        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // An image attachment goes with empty text, and the location's text is "here" with the
        // coordinates as UTF-8 bytes.
        String photo = bob.send(conv, alice, "", DBManager.ATTACHMENT_IMAGE_TYPE, png.toByteArray());
        String location = bob.send(conv, alice, "here", DBManager.ATTACHMENT_LOCATION_TYPE, "46.2044,6.1432".getBytes("UTF-8"));
        // Three messages from Bob, none read yet, so the counter reads "3".
        waitFor(() -> "3".equals(row(R.id.txt_msg_counter)));
        assertEquals(MessageStatus.Delivered, Conversation.getMessageFromAny(photo).getMessageStatus());
        assertEquals(MessageStatus.Delivered, Conversation.getMessageFromAny(location).getMessageStatus());

        // Opening the conversation shows each message decrypted and marks them read.
        shadowOf(inbox).performItemClick(0);
        // Clicking the row should have started an activity; its intent is reused to build the
        // conversation screen.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ListView chat = (ListView) Robolectric.buildActivity(UserConversationActivity.class, opened).setup().get().findViewById(R.id.chat_list);
        // Opening the conversation resets the unread counter to "0".
        waitFor(() -> "0".equals(row(R.id.txt_msg_counter)));
        // The location row shows its text, a newline, then the coordinates, e.g.
        // "here\n46.2044,6.1432".
        waitFor(() -> shown(chat).contains("hi alice") && shown(chat).contains("here\n46.2044,6.1432"));
    }

    @Test
    public void aNewAvatarOfASenderWhoIsNoContactIsNotTakenAsMyOwn() throws Exception {
        Peer bob = Peer.register("bob");
        String conv = ((CreateConversationResponse) bob.call((c, cb) -> c.createConversation(true, new String[] { "alice" }, cb))).getConversationId();
        bob.send(conv, new String[] { "alice" }, "hi", null, null);
        // Bob becomes a stored contact through his message alone.
        waitFor(() -> DBManager.INSTANCE().existsContact("bob"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        bob.call((c, cb) -> c.editUser(null, null, null, null, null, null, java.util.Base64.getEncoder().encodeToString(png.toByteArray()), null, null, null, cb));
        String after = bob.send(conv, new String[] { "alice" }, "new picture", null, null);
        // Waiting for the later message gives the avatar change made before it its chance to reach
        // the app.
        waitFor(() -> Conversation.getMessageFromAny(after));
        // The app's own avatar stays unset.
        assertNull(CryptPreference.getAvatar());
    }

    @Test
    public void ownMessageFromMyOtherDeviceIsShownAsMine() throws Exception {
        Peer bob = Peer.register("bob");
        Peer tablet = Peer.loginAs("alice", "alice-tablet");
        String conv = ((CreateConversationResponse) bob.call((c, cb) -> c.createConversation(true, new String[] { "alice" }, cb))).getConversationId();

        // The tablet, as alice, lists both bob and alice as recipients.
        String id = tablet.send(conv, new String[] { "bob", "alice" }, "sent from my tablet", null, null);
        waitFor(() -> inbox.getAdapter().getCount() == 1 && "sent from my tablet".equals(row(R.id.txt_user_status)));
        // A null sender marks the message as the app's own.
        assertNull(Conversation.getMessageFromAny(id).get().getSender());
        // Her own message does not count as unread.
        assertEquals("0", row(R.id.txt_msg_counter));
    }

    /**
     * ListView children are only the rows currently laid out, not every adapter item, so the
     * result holds the visible messages.
     */
    private static List<String> shown(ListView chat) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < chat.getChildCount(); i++)
            texts.add(((TextView) chat.getChildAt(i).findViewById(R.id.textview_chat_message)).getText().toString());
        return texts;
    }

    /**
     * Renders inbox position 0 afresh and returns the text of the view with the given id.
     */
    private String row(int id) {
        return ((TextView) inbox.getAdapter().getView(0, null, inbox).findViewById(id)).getText().toString();
    }
}
