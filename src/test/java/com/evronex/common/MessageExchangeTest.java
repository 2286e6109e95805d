package com.evronex.common;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.evronex.EnvelopeMessage;
import com.evronex.NativeEnvelope;
import com.evronex.client.Attachment;
import com.evronex.client.FinishRegistrationWithPhoneNumberResponse;
import com.evronex.client.GetUserPublicKeysResponse;
import com.evronex.client.Message;
import com.evronex.client.MessageDeliveredNotification;
import com.evronex.client.MessageSeenNotification;
import com.evronex.client.NativeClient;
import com.evronex.client.NewMessage;
import com.evronex.client.Notification;
import com.evronex.client.RegisterWithUsernameResponse;
import com.evronex.client.Response;
import com.evronex.client.SendMessageResponse;
import com.evronex.client.SessionKey;
import com.evronex.client.StartRegistrationWithPhoneNumberResponse;
import com.evronex.icrypt.PopupAddContact;
import com.evronex.icrypt.R;
import com.evronex.icrypt.iCryptApp;
import com.evronex.models.Conversation;
import com.evronex.models.Message.MessageStatus;
import com.evronex.models.MessageID;
import com.evronex.server.MessagingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Alice is this app (CommunicationManager, its queue, listeners and decryption); Bob is a second install
// that talks to the same server through the client library alone.
@RunWith(RobolectricTestRunner.class)
public class MessageExchangeTest {
    private MessagingServer server;

    @Before
    public void startServer() {
        server = MessagingServer.start(iCryptApp.getServerPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void twoUsersRegisterAddEachOtherAndExchangeMessagesWithReceipts() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        iCryptApp.setCurrentContext(activity);
        assertTrue(DBManager.INSTANCE().openDatabase(true, "pass"));

        // Alice registers by phone; the code is read where the server prints it, and a wrong one is refused.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        Response started = queued((c, cb) -> c.startRegistrationWithPhoneNumber(iCryptApp.getDeviceID(), "android", null, "41790000001", false, cb));
        System.setOut(stdout);
        Matcher sms = Pattern.compile("code is (\\d{4})").matcher(printed.toString());
        assertTrue(sms.find());
        String ticket = ((StartRegistrationWithPhoneNumberResponse) started).getRegistrationTicket();
        String wrong = String.format("%04d", (Integer.parseInt(sms.group(1)) + 1) % 10000);
        assertFalse(queued((c, cb) -> c.finishRegistrationWithPhoneNumber(ticket, wrong, cb)) instanceof FinishRegistrationWithPhoneNumberResponse);
        Response finished = queued((c, cb) -> c.finishRegistrationWithPhoneNumber(ticket, sms.group(1), cb));
        CryptPreference.setAuthToken(((FinishRegistrationWithPhoneNumberResponse) finished).getAuthToken());
        KeyPair aliceKeys = rsa();
        CryptPreference.setRsaPrivateKey(aliceKeys.getPrivate().getEncoded());
        CryptPreference.setRsaPublicKey(aliceKeys.getPublic().getEncoded());
        StagedRequest.updatePublicKey();

        Peer bob = new Peer();
        KeyPair bobKeys = rsa();
        String bobToken = ((RegisterWithUsernameResponse) bob.call((c, cb) -> c.registerWithUsername("bob-phone", "android", null, "bob", "secret", cb))).getAuthToken();
        bob.call((c, cb) -> c.loginViaAuthToken(bobToken, cb));
        bob.call((c, cb) -> c.updatePublicKeyForCurrentDevice(Base64.getEncoder().encodeToString(bobKeys.getPublic().getEncoded()), cb));
        bob.call((c, cb) -> c.addContactByUsername("41790000001", "", cb));

        // Alice adds Bob on the add-contact screen; an unknown name is refused and the screen stays.
        assertFalse(addContact("nobody").isFinishing());
        assertTrue(addContact("bob").isFinishing());
        assertFalse(DBManager.INSTANCE().existsContact("nobody"));
        assertTrue(DBManager.INSTANCE().existsKeyForContactByName("bob"));

        String conversationId = CommunicationManager.INSTANCE().createConversation(activity, true, new String[] { "bob" });
        assertNotNull(conversationId);

        // Alice -> Bob: Bob decrypts it; delivered and seen come back to Alice's copy.
        CommunicationManager.INSTANCE().sendMessageToContact(MessageID.create(conversationId), "hello bob",
                new long[] { DBManager.INSTANCE().getContactIdByUserName("bob") }, activity, null, 86400);
        NewMessage toBob = bob.next(NewMessage.class);
        assertEquals("hello bob", decrypt(toBob, bobKeys));
        waitFor(() -> status(toBob.getMessageId()) == MessageStatus.Delivered);
        bob.call((c, cb) -> c.setMessageAsSeen(toBob.getMessageId(), false, cb));
        waitFor(() -> status(toBob.getMessageId()) == MessageStatus.Read);

        // Bob -> Alice: the app decrypts it; delivered and seen come back to Bob.
        byte[] alicePublic = Base64.getMimeDecoder().decode(((GetUserPublicKeysResponse) bob.call((c, cb) -> c.getUserPublicKeys("41790000001", cb))).getKeys()[0].getKeyData());
        EnvelopeMessage plain = new EnvelopeMessage();
        plain.setKeys(new byte[][] { alicePublic });
        plain.setData(new byte[][] { "hello alice".getBytes(StandardCharsets.UTF_8) });
        EnvelopeMessage cipher = NativeEnvelope.encrypt(plain);
        SessionKey key = new SessionKey();
        key.setKeyData(Base64.getEncoder().encodeToString(cipher.getKeys()[0]));
        key.setPublicKeyHash(DatabaseSyncManager.bytesToHex(NativeEnvelope.sha1(alicePublic)).toLowerCase());
        String toAlice = ((SendMessageResponse) bob.call((c, cb) -> c.sendMessage(Base64.getEncoder().encodeToString(cipher.getData()[0]), conversationId,
                new SessionKey[] { key }, new Attachment[0], 86400, cb))).getMessageId();
        assertEquals(toAlice, bob.next(MessageDeliveredNotification.class).getMessageId());
        com.evronex.models.Message received = waitFor(() -> Conversation.getMessageFromAny(toAlice)).get();
        assertEquals("hello alice", received.getMessageText().toString());
        CommunicationManager.INSTANCE().markMessageSeen(received);
        assertEquals(toAlice, bob.next(MessageSeenNotification.class).getMessageId());
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    private static MessageStatus status(String messageServerId) {
        Conversation.MessageProxy p = Conversation.getMessageFromAny(messageServerId);
        return p == null ? null : p.getMessageStatus();
    }

    private static String decrypt(Message m, KeyPair keys) {
        String hash = DatabaseSyncManager.bytesToHex(NativeEnvelope.sha1(keys.getPublic().getEncoded())).toLowerCase();
        for (SessionKey k : m.getKeys())
            if (k.getPublicKeyHash().equals(hash))
                return new String(NativeEnvelope.decrypt(keys.getPrivate().getEncoded(), Base64.getMimeDecoder().decode(k.getKeyData()),
                        Base64.getMimeDecoder().decode(m.getContent())), StandardCharsets.UTF_8);
        return null;
    }

    private static Activity addContact(String username) throws Exception {
        PopupAddContact screen = Robolectric.buildActivity(PopupAddContact.class).create().start().get();
        ((EditText) screen.findViewById(R.id.editext_enter_user_name)).setText(username);
        screen.findViewById(R.id.btn_find_add).performClick();
        waitFor(() -> !ProgressDialogPrompt.pdialog.isShowing());
        return screen;
    }

    interface Request {
        void send(NativeClient client, NativeClient.ResponseCallback cb);
    }

    // A call through CommunicationManager's queue, as the registration screens make them.
    private static Response queued(final Request request) throws Exception {
        final BlockingQueue<Response> answer = new LinkedBlockingQueue<>();
        CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("test") {
            @Override
            public boolean call(CommunicationManager.Client client) {
                request.send(client, this);
                return true;
            }

            @Override
            public void onSuccess(Response response, CommunicationManager.ResponseCode code) {
                answer.add(response);
            }

            @Override
            public void onFailure(Response response, CommunicationManager.ResponseCode code) {
                answer.add(response);
            }

            @Override
            public boolean isInitialLogin() {
                return true;
            }
        });
        return waitFor(answer::poll);
    }

    // Runs the main looper until the condition gives a value (a Boolean must be true).
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    private static class Peer implements NativeClient.ClientCallback {
        final NativeClient client = new NativeClient();
        final BlockingQueue<Object> pushed = new LinkedBlockingQueue<>();
        final CountDownLatch connected = new CountDownLatch(1);

        Peer() throws InterruptedException {
            client.setClientCallback(this);
            client.start();
            assertTrue(connected.await(10, SECONDS));
        }

        Response call(Request request) throws Exception {
            BlockingQueue<Response> answer = new LinkedBlockingQueue<>();
            request.send(client, answer::add);
            return waitFor(answer::poll);
        }

        <T> T next(Class<T> type) throws Exception {
            return waitFor(() -> {
                Object o = pushed.poll();
                while (o != null && !type.isInstance(o))
                    o = pushed.poll();
                return type.cast(o);
            });
        }

        public void onConnected() {
            connected.countDown();
        }

        public void onError(int errorType) {
        }

        public void onStopped() {
        }

        public void onNotification(Notification n) {
            pushed.add(n);
        }

        public void onMessage(Message m) {
            pushed.add(m);
        }
    }
}
