/*
 * Checks how status changes and deletions Bob makes on his side of a one-to-one conversation reach
 * the app's copy, and how the app reports a message it cannot read. Before each test the app is
 * signed up as alice, Bob registers, and he starts the conversation whose id every test uses.
 * Messages are looked up by server id with Conversation.getMessageFromAny; the status helper turns
 * a missing message into a null status, so waits can run before the message exists. Bob's client
 * also hands back, in order, the notifications and messages the app sends him.
 */
package com.evronex.listeners;

import static com.evronex.icrypt.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.evronex.client.CreateConversationResponse;
import com.evronex.client.MessageUndecryptableNotification;
import com.evronex.client.NewMessage;
import com.evronex.client.NewPublicKeyNotification;
import com.evronex.common.CommunicationManager;
import com.evronex.common.DBManager;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.StartApp.Peer;
import com.evronex.models.Conversation;
import com.evronex.models.Message.MessageStatus;
import com.evronex.models.MessageID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Bob talks with alice (the app) in a conversation he started; status changes and deletions he
// causes reach the app's copy.
@RunWith(RobolectricTestRunner.class)
public class IncomingStatusTest {
    private Activity activity;
    private Peer bob;
    private String conv;

    @Before
    public void start() throws Exception {
        // The activity from begin is kept as the context for sendMessageToContact.
        activity = StartApp.begin("pass");
        StartApp.signUpApp();
        bob = Peer.register("bob");
        conv = ((CreateConversationResponse) bob.call((c, cb) -> c.createConversation(true, new String[] { "alice" }, cb))).getConversationId();
    }

    @After
    public void stop() {
        StartApp.end();
    }

    @Test
    public void messagesDeletedRemotelyAndAllOfBobsMessagesRemovedLeaveTheApp() throws Exception {
        String first = bob.send(conv, new String[] { "alice" }, "one", null, null);
        String second = bob.send(conv, new String[] { "alice" }, "two", null, null);
        waitFor(() -> Conversation.getMessageFromAny(second));

        bob.call((c, cb) -> c.removeMessage(first, true, cb));
        // Deleting the first message must drop it from the app.
        waitFor(() -> Conversation.getMessageFromAny(first) == null);
        // Only "two" is left, still unread, so the count is 1.
        assertEquals(1, Conversation.get(conv).getUnreadMessageCount());

        bob.call((c, cb) -> c.removeAllMessagesFromUser(cb));
        waitFor(() -> Conversation.getMessageFromAny(second) == null);
        // With all of Bob's messages gone, the conversation has no last message.
        assertNull(Conversation.get(conv).getLastMessage());
    }

    @Test
    public void aMessageTheAppCannotDecryptIsReportedAndItsKeySentAgain() throws Exception {
        // The recipient list leaves out alice, and the assertions below expect the app to be
        // unable to decrypt it.
        String unreadable = bob.send(conv, new String[] { "bob" }, "not for alice", null, null);
        // The app's report reaches Bob carrying the message's id, followed by a notification
        // naming alice for her key.
        assertEquals(unreadable, bob.next(MessageUndecryptableNotification.class).getMessageId());
        assertEquals("alice", bob.next(NewPublicKeyNotification.class).getUsername());
        // The app stores the fixed undecryptable text in place of the message.
        assertEquals(DBManager.MESSAGE_CANT_BE_DECRYPTED, Conversation.getMessageFromAny(unreadable).get().getMessageText().toString());
    }

    @Test
    public void undecryptableAndSelfDestructTimesFromTheReaderReachTheSentCopy() throws Exception {
        // Bob sends no delivered receipts, so the app's copy goes from Sent straight to Bob's verdict.
        bob.call((c, cb) -> c.editUser(null, null, null, null, null, null, null, null, null, "true", cb));
        // Bob's message makes the app store a key for him, which the wait below requires before
        // alice can write to him.
        bob.send(conv, new String[] { "alice" }, "hello", null, null);
        waitFor(() -> DBManager.INSTANCE().existsKeyForContactByName("bob"));
        // Recipients are given as local contact record ids.
        long[] toBob = { DBManager.INSTANCE().getContactIdByUserName("bob") };

        // The last argument, 3600, matches the one-hour bound checked below.
        CommunicationManager.INSTANCE().sendMessageToContact(MessageID.create(conv), "can you read this?", toBob, activity, null, 3600);
        String id = bob.next(NewMessage.class).getMessageId();
        waitFor(() -> status(id) == MessageStatus.Sent);
        // With the flag true, Bob's answer turns the copy's status to Undecryptable; below, false
        // reports a normal read.
        bob.call((c, cb) -> c.setMessageAsSeen(id, true, cb));
        waitFor(() -> status(id) == MessageStatus.Undecryptable);

        // Bob reads the next one two seconds after it was sent: the app's copy now expires an hour after that.
        CommunicationManager.INSTANCE().sendMessageToContact(MessageID.create(conv), "self-destructing", toBob, activity, null, 3600);
        String timed = bob.next(NewMessage.class).getMessageId();
        waitFor(() -> status(timed) == MessageStatus.Sent);
        Thread.sleep(2000);
        // Dropping the milliseconds lowers the bound by up to 999 ms: 12,345,678 ms becomes
        // 12,345,000.
        long readAt = System.currentTimeMillis() / 1000 * 1000;
        bob.call((c, cb) -> c.setMessageAsSeen(timed, false, cb));
        // The expiry must be at least one hour after readAt, e.g. 12,345,000 + 3,600,000 =
        // 15,945,000 ms.
        waitFor(() -> Conversation.getMessageFromAny(timed).get().getSelfDestruct().getTime() >= readAt + 3600 * 1000L);
    }

    /**
     * Returns null while the app has no copy of the message, so waits on it can start before it
     * arrives.
     */
    private static MessageStatus status(String serverId) {
        Conversation.MessageProxy p = Conversation.getMessageFromAny(serverId);
        return p == null ? null : p.getMessageStatus();
    }
}
