package com.evronex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.evronex.NativeEnvelope;
import com.evronex.client.LoginWithUsernameResponse;
import com.evronex.client.Message;
import com.evronex.client.NativeClient;
import com.evronex.client.NewMessage;
import com.evronex.client.Notification;
import com.evronex.client.RegisterWithUsernameResponse;
import com.evronex.client.Response;
import com.evronex.client.SessionKey;
import com.evronex.icrypt.PopupAddContact;
import com.evronex.icrypt.R;
import com.evronex.icrypt.iCryptApp;
import com.evronex.models.MessageID;
import com.evronex.server.MessagingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

// The app sends through CommunicationManager to Bob, whose phone and tablet have keys on the server; the
// message is encrypted for both and reaches his laptop too, whose key the app never got.
@RunWith(RobolectricTestRunner.class)
public class MessageForTwoDevicesTest {
    @Test
    public void messageForTwoDevicesIsReadOnEachAndNotOnAThird() throws Exception {
        MessagingServer server = MessagingServer.start(iCryptApp.getServerPort());
        try {
            Activity activity = Robolectric.setupActivity(Activity.class);
            iCryptApp.setCurrentContext(activity);
            assertTrue(DBManager.INSTANCE().openDatabase(true, "pass"));
            Device phone = new Device(), tablet = new Device(), laptop = new Device();
            phone.login(((RegisterWithUsernameResponse) phone.call((c, cb) -> c.registerWithUsername("bob-phone", "android", null, "bob", "secret", cb))).getAuthToken());
            tablet.login(((LoginWithUsernameResponse) tablet.call((c, cb) -> c.loginWithUsername("bob-tablet", "android", null, "bob", "secret", cb))).getAuthToken());
            laptop.login(((LoginWithUsernameResponse) laptop.call((c, cb) -> c.loginWithUsername("bob-laptop", "android", null, "bob", "secret", cb))).getAuthToken());
            phone.uploadKey();
            tablet.uploadKey();

            // The app signs up as alice through its call queue, logs in and adds Bob with his keys.
            BlockingQueue<Response> signedUp = new LinkedBlockingQueue<>();
            CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("signUp") {
                @Override
                public boolean call(CommunicationManager.Client client) {
                    client.registerWithUsername(iCryptApp.getDeviceID(), "android", null, "alice", "secret", this);
                    return true;
                }

                @Override
                public void onSuccess(Response response, CommunicationManager.ResponseCode code) {
                    signedUp.add(response);
                }

                @Override
                public boolean isInitialLogin() {
                    return true;
                }
            });
            CryptPreference.setAuthToken(((RegisterWithUsernameResponse) waitFor(signedUp::poll)).getAuthToken());
            KeyPair alice = rsa();
            CryptPreference.setRsaPrivateKey(alice.getPrivate().getEncoded());
            CryptPreference.setRsaPublicKey(alice.getPublic().getEncoded());
            StagedRequest.updatePublicKey();
            PopupAddContact screen = Robolectric.buildActivity(PopupAddContact.class).create().start().get();
            ((EditText) screen.findViewById(R.id.editext_enter_user_name)).setText("bob");
            screen.findViewById(R.id.btn_find_add).performClick();
            waitFor(screen::isFinishing);

            String conversationId = CommunicationManager.INSTANCE().createConversation(activity, true, new String[] { "bob" });
            assertNotNull(conversationId);
            CommunicationManager.INSTANCE().sendMessageToContact(MessageID.create(conversationId), "hello bob",
                    new long[] { DBManager.INSTANCE().getContactIdByUserName("bob") }, activity, null, 86400);

            assertEquals("hello bob", phone.read());
            assertEquals("hello bob", tablet.read());
            assertNull(laptop.read());
        } finally {
            server.stop();
        }
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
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

    interface Request {
        void send(NativeClient client, NativeClient.ResponseCallback cb);
    }

    // One of Bob's devices: its own connection and key pair; decrypts as the app's DecryptMessage does.
    private static class Device implements NativeClient.ClientCallback {
        final NativeClient client = new NativeClient();
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        final KeyPair keys = rsa();

        Device() throws Exception {
            client.setClientCallback(this);
            client.start();
            waitFor(() -> received.remove("connected"));
        }

        Response call(Request request) throws Exception {
            BlockingQueue<Response> answer = new LinkedBlockingQueue<>();
            request.send(client, answer::add);
            return waitFor(answer::poll);
        }

        void login(String token) throws Exception {
            call((c, cb) -> c.loginViaAuthToken(token, cb));
        }

        void uploadKey() throws Exception {
            call((c, cb) -> c.updatePublicKeyForCurrentDevice(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), cb));
        }

        String read() throws Exception {
            Message m = waitFor(() -> {
                Object o = received.poll();
                while (o != null && !(o instanceof NewMessage))
                    o = received.poll();
                return (Message) o;
            });
            String hash = DatabaseSyncManager.bytesToHex(NativeEnvelope.sha1(keys.getPublic().getEncoded())).toLowerCase();
            for (SessionKey k : m.getKeys())
                if (k.getPublicKeyHash().equals(hash))
                    return new String(NativeEnvelope.decrypt(keys.getPrivate().getEncoded(), Base64.getMimeDecoder().decode(k.getKeyData()),
                            Base64.getMimeDecoder().decode(m.getContent())), StandardCharsets.UTF_8);
            return null;
        }

        public void onConnected() {
            received.add("connected");
        }

        public void onError(int errorType) {
        }

        public void onStopped() {
        }

        public void onNotification(Notification n) {
        }

        public void onMessage(Message m) {
            received.add(m);
        }
    }
}
