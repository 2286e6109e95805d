/*
 * Robolectric tests of the conversation screen, UserConversationActivity with its chat list.
 * Messages are written straight into local storage with Conversation and DBManager before the
 * screen is opened through open. The tests then read rows, statuses and self-destruct state back.
 * Only the retry test registers users on the server, through StartApp.queued, so that a message
 * can actually be sent.
 */
package com.evronex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evronex.client.RegisterWithUsernameResponse;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.common.ExceptionHandler;
import com.evronex.icrypt.R;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.UserConversationActivity;
import com.evronex.icrypt.iCryptApp;
import com.evronex.listeners.ConversationChange;
import com.evronex.models.Conversation;
import com.evronex.models.Message;
import com.evronex.models.Message.MessageStatus;
import com.evronex.models.MessageID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.UUID;

// The conversation screen (FragmentUserConversation in UserConversationActivity) over its message list.
@RunWith(RobolectricTestRunner.class)
public class ConversationScreenTest {
    /**
     * Id of the local conversation with bob that each test starts from.
     */
    private static final String CONVERSATION = "conversation-with-bob";
    /**
     * The activity StartApp.begin returns, used as the context for creating a server conversation.
     */
    private Activity host;
    /**
     * The screen the latest open built; tests that build their own activity set it directly.
     */
    private Activity screen;

    /**
     * Sets the own username to alice and stores bob as a contact with empty fields, so the
     * conversation exists locally only.
     */
    @Before
    public void openConversationWithBob() throws Exception {
        host = StartApp.begin("pass");
        CryptPreference.setUsername("alice", "Alice");
        DBManager.INSTANCE().insertContact("", "Bob", "bob", "", "", false);
        Conversation.findOrCreate(new String[] { "bob" }, CONVERSATION, true, true);
    }

    @After
    public void close() {
        StartApp.end();
    }

    @Test
    public void showsEachSendersMessagesInTheirOwnRowsAndMarksAShownIncomingMessageSeen() {
        // Bob's message is 60 s old and the own one is new, so bob's row comes first.
        MessageID incoming = add("bob", "hi alice", 60, null);
        add(null, "hi bob", 0, null);
        ListView list = open();
        assertEquals(2, list.getAdapter().getCount());
        View left = list.getChildAt(0);
        View right = list.getChildAt(1);
        assertEquals("hi alice", text(left, R.id.textview_chat_message));
        assertNull(left.findViewById(R.id.retryButton));
        assertEquals("hi bob", text(right, R.id.textview_chat_message));
        assertEquals("Sent", text(right, R.id.message_status));
        Message shown = Conversation.getMessageFromAny(incoming.getServerId()).get();
        // Having been shown, the incoming message is now Read and has a self-destruct time.
        assertEquals(MessageStatus.Read, shown.getMessageStatus());
        assertNotNull(shown.secondsToSelfDestruct());
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        open();
        screen.findViewById(R.id.btn_post_message).performClick();
        // Gives any send the click posted 700 ms to run before the empty conversation is checked.
        StartApp.idle(700);
        assertEquals(0, Conversation.get(CONVERSATION).getMessages().size());
    }

    @Test
    public void aMessageShowsItsSelfDestructCountdownAndIsDeletedWhenItEnds() {
        // One hour ahead, so the countdown starts at "0:59:" followed by the seconds, for example
        // 0:59:59.
        MessageID id = add("bob", "soon gone", 0, DBManager.formatDate(new Date(System.currentTimeMillis() + 3600 * 1000L), true));
        ListView list = open();
        assertTrue(text(list.getChildAt(0), R.id.time_to_self_destruct).startsWith("0:59:"));
        // Moving the self-destruct time to now; the loop then polls for up to 3 s until the row is
        // gone.
        Conversation.setSelfDestruct(id, new Date(), true);
        for (int i = 0; i < 30 && list.getAdapter().getCount() > 0; i++)
            StartApp.idle(100);
        assertEquals(0, list.getAdapter().getCount());
        // The message is deleted from storage as well as from the list.
        assertEquals(0, Conversation.get(CONVERSATION).getMessages().size());
    }

    @Test
    public void showsAReceivedPictureAndLocation() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG, made in memory, as the received picture.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        attach(add("bob", "look", 60, null, 1), png.toByteArray(), DBManager.ATTACHMENT_IMAGE_TYPE);
        // The location message has only a blank text, and its row shows the attachment's "lat:lng"
        // string instead.
        attach(add("bob", " ", 0, null, 1), "47.5:8.5".getBytes(), DBManager.ATTACHMENT_LOCATION_TYPE);
        ListView list = open();
        ImageView picture = (ImageView) list.getChildAt(0).findViewById(R.id.message_picture);
        // The picture is loaded asynchronously, so this polls for up to 5 s.
        for (int i = 0; i < 50 && picture.getDrawable() == null; i++)
            StartApp.idle(100);
        assertNotNull(picture.getDrawable());
        assertEquals("47.5:8.5", text(list.getChildAt(1), R.id.textview_chat_message));
    }

    @Test
    public void aNotSentMessageIsSentAgainFromItsRetryButton() throws Exception {
        // Registers bob's phone and this device as alice on the server, and keeps alice's token so
        // the app can send.
        StartApp.queued((c, cb) -> c.registerWithUsername("bobs-phone", "android", null, "bob", "pw", cb));
        CryptPreference.setAuthToken(((RegisterWithUsernameResponse) StartApp.queued((c, cb) ->
                c.registerWithUsername(iCryptApp.getDeviceID(), "android", null, "alice", "pw", cb))).getAuthToken());
        // Gives bob's device a public key from StartApp.rsa so the message can be encrypted for
        // it.
        DBManager.INSTANCE().insertContactPublicKey(DBManager.INSTANCE().getContactIdByUserName("bob"), "bobs-phone", StartApp.rsa().getPublic().getEncoded());
        String conversationId = CommunicationManager.INSTANCE().createConversation(host, true, new String[] { "bob" });
        MessageID id = MessageID.create(conversationId);
        Conversation.addMessage(id, null, "again", DBManager.formatDate(new Date(), true), null, false, 0, 0, true);
        // Marking the stored own message NotSent is what makes its row show the retry button.
        Conversation.updateMessageStatus(id, MessageStatus.NotSent);
        View retry = open(conversationId).getChildAt(0).findViewById(R.id.retryButton);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        // Polls for up to 10 s until the resent message is Sent.
        for (int i = 0; i < 100 && Conversation.getMessageFromAny(id).getMessageStatus() != MessageStatus.Sent; i++)
            StartApp.idle(100);
        assertEquals(MessageStatus.Sent, Conversation.getMessageFromAny(id).getMessageStatus());
    }

    @Test
    public void aTypingEventIsIgnoredWhileNoConversationIsSelected() {
        // Built without a conversation_id extra, so no conversation is selected.
        screen = Robolectric.buildActivity(UserConversationActivity.class).setup().get();
        ConversationChange.userIsTyping("bob", CONVERSATION);
        StartApp.idle(0);
        assertEquals(View.GONE, screen.findViewById(R.id.typingText).getVisibility());
    }

    @Test
    public void leavingWhileBobIsShownTypingDoesNotCrash() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler()); // as the app's threads set it
        ActivityController<UserConversationActivity> left = Robolectric.buildActivity(UserConversationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserConversationActivity.class).putExtra("conversation_id", (long) Conversation.getRecordId(CONVERSATION))).setup();
        ConversationChange.userIsTyping("bob", CONVERSATION);
        StartApp.idle(0);
        // The typing notice must be showing while the screen is destroyed.
        assertEquals(View.VISIBLE, left.get().findViewById(R.id.typingText).getVisibility());
        left.pause().stop().destroy();
        Thread.sleep(7000); // the typing notice ends 5 seconds after the last typing event
        // The check fails on any ExceptionHandler log line naming a "Timer-" thread.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ExceptionHandler"))
            assertFalse(item.msg, item.msg.contains("'Timer-"));
    }

    // A message as it is stored once sent (own, sender null) or received from the sender and decrypted.
    private static MessageID add(String sender, String text, int secondsAgo, String selfDestruct) {
        // A plain message with no attachments.
        return add(sender, text, secondsAgo, selfDestruct, 0);
    }

    /**
     * Each message gets a random server id and a date secondsAgo in the past, and is marked as own
     * exactly when sender is null. Only received messages are finalized as incoming.
     */
    private static MessageID add(String sender, String text, int secondsAgo, String selfDestruct, int attachments) {
        MessageID id = MessageID.create(CONVERSATION);
        id.setServerId(UUID.randomUUID().toString());
        Conversation.addMessage(id, sender, text, DBManager.formatDate(new Date(System.currentTimeMillis() - secondsAgo * 1000L), true), selfDestruct, sender == null, 0, attachments, true);
        if (sender != null)
            Conversation.finalizeIncomingMessage(CONVERSATION, id.getServerId());
        return id;
    }

    private static void attach(MessageID id, byte[] content, String type) {
        // Links the content to the message through its record id, under a random attachment id.
        DBManager.INSTANCE().addAttachment(UUID.randomUUID().toString(), content, type, Conversation.getMessageFromAny(id.getServerId()).getMessageRecordId());
    }

    private ListView open() {
        return open(CONVERSATION);
    }

    private ListView open(String conversationId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserConversationActivity.class)
                .putExtra("conversation_id", (long) Conversation.getRecordId(conversationId));
        screen = Robolectric.buildActivity(UserConversationActivity.class, intent).setup().get();
        // Runs the list's posted work so its rows exist before the caller reads them.
        StartApp.idle(0);
        return (ListView) screen.findViewById(R.id.chat_list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
