/*
 * Drives the app and a second client through one server: phone registration, adding contacts,
 * creating a conversation, and exchanging messages with delivered and seen receipts both ways. A
 * second test checks that the busy counter returns to idle after concurrent updates. Steps that
 * finish on other threads are awaited with waitFor polling a condition, so the test reads state
 * only after it settles.
 */
package com.evronex.common;

import static com.evronex.icrypt.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evronex.client.FinishRegistrationWithPhoneNumberResponse;
import com.evronex.client.MessageDeliveredNotification;
import com.evronex.client.MessageSeenNotification;
import com.evronex.client.NewMessage;
import com.evronex.client.Response;
import com.evronex.client.StartRegistrationWithPhoneNumberResponse;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.StartApp.Peer;
import com.evronex.icrypt.iCryptApp;
import com.evronex.models.Conversation;
import com.evronex.models.Message.MessageStatus;
import com.evronex.models.MessageID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Alice is this app (CommunicationManager, its queue, listeners and decryption); Bob is a second install
// that talks to the same server through the client library alone.
@RunWith(RobolectricTestRunner.class)
public class MessageExchangeTest {
    @Rule
    public final TestRule app = StartApp.session("pass");

    @Test
    public void twoUsersRegisterAddEachOtherAndExchangeMessagesWithReceipts() throws Exception {
        Activity activity = iCryptApp.getCurrentActivity();

        // Alice registers by phone; the code is read where the server prints it, and a wrong one is refused.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The server prints the verification code to standard output, so output is captured for
        // the length of the request and then restored.
        System.setOut(new PrintStream(printed, true));
        Response started = StartApp.queued((c, cb) -> c.startRegistrationWithPhoneNumber(iCryptApp.getDeviceID(), "android", null, "41790000001", false, cb));
        System.setOut(stdout);
        Matcher sms = Pattern.compile("code is (\\d{4})").matcher(printed.toString());
        assertTrue(sms.find());
        String ticket = ((StartRegistrationWithPhoneNumberResponse) started).getRegistrationTicket();
        // Adding one modulo 10000 keeps four digits, so 9999 becomes 0000 and the code is always
        // wrong.
        String wrong = String.format("%04d", (Integer.parseInt(sms.group(1)) + 1) % 10000);
        assertFalse(StartApp.queued((c, cb) -> c.finishRegistrationWithPhoneNumber(ticket, wrong, cb)) instanceof FinishRegistrationWithPhoneNumberResponse);
        Response finished = StartApp.queued((c, cb) -> c.finishRegistrationWithPhoneNumber(ticket, sms.group(1), cb));
        // The token and a fresh RSA key pair go into the preferences that showFirstScreen checks,
        // before StagedRequest.updatePublicKey runs.
        CryptPreference.setAuthToken(((FinishRegistrationWithPhoneNumberResponse) finished).getAuthToken());
        KeyPair aliceKeys = StartApp.rsa();
        CryptPreference.setRsaPrivateKey(aliceKeys.getPrivate().getEncoded());
        CryptPreference.setRsaPublicKey(aliceKeys.getPublic().getEncoded());
        StagedRequest.updatePublicKey();

        Peer bob = Peer.register("bob");
        // The peer adds the app's user by the phone number registered above.
        bob.call((c, cb) -> c.addContactByUsername("41790000001", "", cb));

        // Alice adds Bob on the add-contact screen; an unknown name is refused and the screen stays.
        assertFalse(addContact("nobody").isFinishing());
        StartApp.addContact("bob");
        assertFalse(DBManager.INSTANCE().existsContact("nobody"));
        assertTrue(DBManager.INSTANCE().existsKeyForContactByName("bob"));

        String conversationId = CommunicationManager.INSTANCE().createConversation(activity, true, new String[] { "bob" });
        assertNotNull(conversationId);

        // Alice -> Bob: Bob decrypts it; delivered and seen come back to Alice's copy.
        CommunicationManager.INSTANCE().sendMessageToContact(MessageID.create(conversationId), "hello bob",
                new long[] { DBManager.INSTANCE().getContactIdByUserName("bob") }, activity, null, 86400);
        NewMessage toBob = bob.next(NewMessage.class);
        assertEquals("hello bob", bob.text(toBob));
        // status stays null until the message is known, so the wait keeps polling. Delivered and
        // then Read show that each receipt reached the local copy.
        waitFor(() -> status(toBob.getMessageId()) == MessageStatus.Delivered);
        bob.call((c, cb) -> c.setMessageAsSeen(toBob.getMessageId(), false, cb));
        waitFor(() -> status(toBob.getMessageId()) == MessageStatus.Read);

        // Bob -> Alice: the app decrypts it; delivered and seen come back to Bob.
        String toAlice = bob.send(conversationId, new String[] { "41790000001" }, "hello alice", null, null);
        assertEquals(toAlice, bob.next(MessageDeliveredNotification.class).getMessageId());
        // Waits until the incoming message is stored locally under the server id the peer
        // returned.
        com.evronex.models.Message received = waitFor(() -> Conversation.getMessageFromAny(toAlice)).get();
        assertEquals("hello alice", received.getMessageText().toString());
        // Marking it seen here must send a seen notice that the peer receives.
        CommunicationManager.INSTANCE().markMessageSeen(received);
        assertEquals(toAlice, bob.next(MessageSeenNotification.class).getMessageId());
    }

    @Test
    public void requestsCountedOnSeveralThreadsAtOnceLeaveNoneBusy() throws Exception {
        // each thread counts many requests out, then their answers back, as the call thread and the client's do
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> {
                // Four threads each add a million and take a million, so the counter nets to zero
                // only if no update is lost, and isBusy must then turn false.
                for (int j = 0; j < 1000000; j++)
                    CommunicationManager.INSTANCE().addBusyCount(1);
                for (int j = 0; j < 1000000; j++)
                    CommunicationManager.INSTANCE().addBusyCount(-1);
            });
            threads[i].start();
        }
        for (Thread t : threads)
            t.join();
        waitFor(() -> !CommunicationManager.INSTANCE().isBusy());
    }

    /**
     * Returns null while the message is not yet stored, which keeps waitFor polling.
     */
    private static MessageStatus status(String messageServerId) {
        Conversation.MessageProxy p = Conversation.getMessageFromAny(messageServerId);
        return p == null ? null : p.getMessageStatus();
    }

    /**
     * Runs the find-contact step and waits for its progress dialog to close, so the returned
     * screen reflects the result.
     */
    private static Activity addContact(String username) throws Exception {
        Activity screen = StartApp.findContact(username);
        waitFor(() -> !ProgressDialogPrompt.pdialog.isShowing());
        return screen;
    }
}
