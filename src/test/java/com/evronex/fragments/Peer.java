package com.evronex.fragments;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.evronex.NativeEnvelope;
import com.evronex.client.GetMessageAttachmentResponse;
import com.evronex.client.LoginWithUsernameResponse;
import com.evronex.client.Message;
import com.evronex.client.NativeClient;
import com.evronex.client.Notification;
import com.evronex.client.RegisterWithUsernameResponse;
import com.evronex.client.Response;
import com.evronex.client.SessionKey;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.DatabaseSyncManager;
import com.evronex.common.StagedRequest;
import com.evronex.icrypt.PopupAddContact;
import com.evronex.icrypt.R;
import com.evronex.icrypt.iCryptApp;

import org.robolectric.Robolectric;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

// Another user's device for the tests of this package: a raw client of the same server with its own
// key pair, which reads what the app (signed up as alice) sends it.
class Peer implements NativeClient.ClientCallback {
    interface Request {
        void send(NativeClient client, NativeClient.ResponseCallback cb);
    }

    final NativeClient client = new NativeClient();
    final BlockingQueue<Object> pushed = new LinkedBlockingQueue<>();
    final CountDownLatch connected = new CountDownLatch(1);
    final KeyPair keys = rsa();

    Peer() throws Exception {
        client.setClientCallback(this);
        client.start();
        assertTrue(connected.await(10, SECONDS));
    }

    // Registers the user (password "secret"), logs in and uploads the device's key.
    static Peer register(String username) throws Exception {
        Peer p = new Peer();
        p.login(((RegisterWithUsernameResponse) p.call((c, cb) -> c.registerWithUsername(username + "-phone", "android", null, username, "secret", cb))).getAuthToken());
        return p;
    }

    // Another device of a registered user.
    static Peer loginAs(String username, String device) throws Exception {
        Peer p = new Peer();
        p.login(((LoginWithUsernameResponse) p.call((c, cb) -> c.loginWithUsername(device, "android", null, username, "secret", cb))).getAuthToken());
        return p;
    }

    private void login(String token) throws Exception {
        call((c, cb) -> c.loginViaAuthToken(token, cb));
        call((c, cb) -> c.updatePublicKeyForCurrentDevice(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), cb));
    }

    // The app registers "alice" through its own call queue, stores a key pair and uploads it.
    static void signUpApp() throws Exception {
        final BlockingQueue<Response> answer = new LinkedBlockingQueue<>();
        CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("signUp") {
            @Override
            public boolean call(CommunicationManager.Client client) {
                client.registerWithUsername(iCryptApp.getDeviceID(), "android", null, "alice", "secret", this);
                return true;
            }

            @Override
            public void onSuccess(Response response, CommunicationManager.ResponseCode code) {
                answer.add(response);
            }

            @Override
            public boolean isInitialLogin() {
                return true;
            }
        });
        CryptPreference.setAuthToken(((RegisterWithUsernameResponse) waitFor(answer::poll)).getAuthToken());
        KeyPair keys = rsa();
        CryptPreference.setRsaPrivateKey(keys.getPrivate().getEncoded());
        CryptPreference.setRsaPublicKey(keys.getPublic().getEncoded());
        StagedRequest.updatePublicKey();
        waitFor(() -> "alice".equals(CryptPreference.getCanonicalUsername()));
    }

    // The app adds a contact on its add-contact screen, which also fetches the contact's keys.
    static void addContact(String username) throws Exception {
        PopupAddContact screen = Robolectric.buildActivity(PopupAddContact.class).create().start().get();
        ((EditText) screen.findViewById(R.id.editext_enter_user_name)).setText(username);
        screen.findViewById(R.id.btn_find_add).performClick();
        waitFor(screen::isFinishing);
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

    // Decrypts the message text, or with a fetched attachment's content, that attachment.
    byte[] decrypt(Message m, String attachmentContent) {
        String hash = DatabaseSyncManager.bytesToHex(NativeEnvelope.sha1(keys.getPublic().getEncoded())).toLowerCase();
        for (SessionKey k : m.getKeys())
            if (k.getPublicKeyHash().equals(hash))
                return NativeEnvelope.decrypt(keys.getPrivate().getEncoded(), Base64.getMimeDecoder().decode(k.getKeyData()),
                        Base64.getMimeDecoder().decode(attachmentContent == null ? m.getContent() : attachmentContent));
        return null;
    }

    String text(Message m) throws Exception {
        return new String(decrypt(m, null), "UTF-8");
    }

    byte[] attachment(Message m) throws Exception {
        String id = m.getAttachments()[0].getAttachmentId();
        return decrypt(m, ((GetMessageAttachmentResponse) call((c, cb) -> c.getMessageAttachment(m.getMessageId(), id, cb))).getContentBase64());
    }

    static KeyPair rsa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    // Runs the main looper until the condition gives a value (a Boolean must be true).
    static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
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
