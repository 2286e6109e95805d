package com.evronex.listeners;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evronex.EnvelopeMessage;
import com.evronex.NativeEnvelope;
import com.evronex.client.Attachment;
import com.evronex.client.GetUserPublicKeysResponse;
import com.evronex.client.LoginWithUsernameResponse;
import com.evronex.client.Message;
import com.evronex.client.NativeClient;
import com.evronex.client.Notification;
import com.evronex.client.PublicKey;
import com.evronex.client.RegisterWithUsernameResponse;
import com.evronex.client.Response;
import com.evronex.client.SendMessageResponse;
import com.evronex.client.SessionKey;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.DatabaseSyncManager;
import com.evronex.common.StagedRequest;
import com.evronex.icrypt.iCryptApp;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

// Shared by the incoming-event tests: the app signs up as alice through its own call queue; other
// users (and alice's other devices) are raw clients of the same server.
class TwoUsers {
    interface Request {
        void send(NativeClient client, NativeClient.ResponseCallback cb);
    }

    // The app registers "alice" (password "secret"), stores a fresh key pair and uploads it, which logs it in.
    static KeyPair signUpApp() throws Exception {
        return enterApp(false);
    }

    // The same, signing in to alice's existing account from this device.
    static KeyPair logInApp() throws Exception {
        return enterApp(true);
    }

    private static KeyPair enterApp(final boolean existing) throws Exception {
        CommunicationManager.INSTANCE().resumeServerConnection(false);
        waitFor(CommunicationManager.INSTANCE()::isConnected);
        final BlockingQueue<Response> answer = new LinkedBlockingQueue<>();
        CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("signUp") {
            @Override
            public boolean call(CommunicationManager.Client client) {
                if (existing)
                    client.loginWithUsername(iCryptApp.getDeviceID(), "android", null, "alice", "secret", this);
                else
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
        Response r = waitFor(answer::poll);
        CryptPreference.setAuthToken(existing ? ((LoginWithUsernameResponse) r).getAuthToken() : ((RegisterWithUsernameResponse) r).getAuthToken());
        KeyPair keys = rsa();
        CryptPreference.setRsaPrivateKey(keys.getPrivate().getEncoded());
        CryptPreference.setRsaPublicKey(keys.getPublic().getEncoded());
        StagedRequest.updatePublicKey();
        waitFor(() -> "alice".equals(CryptPreference.getCanonicalUsername()));
        return keys;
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

    // Another install: its own connection and key pair.
    static class Peer implements NativeClient.ClientCallback {
        final NativeClient client = new NativeClient();
        final BlockingQueue<Object> pushed = new LinkedBlockingQueue<>();
        final CountDownLatch connected = new CountDownLatch(1);
        final KeyPair keys = rsa();

        Peer() throws Exception {
            client.setClientCallback(this);
            client.start();
            assertTrue(connected.await(10, SECONDS));
        }

        static Peer register(String username) throws Exception {
            Peer p = new Peer();
            p.login(((RegisterWithUsernameResponse) p.call((c, cb) -> c.registerWithUsername(username + "-phone", "android", null, username, "secret", cb))).getAuthToken());
            return p;
        }

        static Peer loginAs(String username, String device) throws Exception {
            Peer p = new Peer();
            p.login(((LoginWithUsernameResponse) p.call((c, cb) -> c.loginWithUsername(device, "android", null, username, "secret", cb))).getAuthToken());
            return p;
        }

        private void login(String token) throws Exception {
            call((c, cb) -> c.loginViaAuthToken(token, cb));
            call((c, cb) -> c.updatePublicKeyForCurrentDevice(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), cb));
        }

        Response call(Request request) throws Exception {
            BlockingQueue<Response> answer = new LinkedBlockingQueue<>();
            request.send(client, answer::add);
            return waitFor(answer::poll);
        }

        // Encrypts text (and an attachment of the given type, if any) for every device key of the
        // recipients, as the app's sendMessageToContact does, and sends it; returns its server id.
        String send(String conversationId, String[] recipients, String text, String type, byte[] attachment) throws Exception {
            java.util.List<byte[]> keyList = new java.util.ArrayList<>();
            for (String r : recipients)
                for (PublicKey k : ((GetUserPublicKeysResponse) call((c, cb) -> c.getUserPublicKeys(r, cb))).getKeys())
                    keyList.add(Base64.getMimeDecoder().decode(k.getKeyData()));
            byte[][] data = type == null ? new byte[][] { text.getBytes("UTF-8") } : new byte[][] { text.getBytes("UTF-8"), attachment };
            EnvelopeMessage plain = new EnvelopeMessage();
            plain.setKeys(keyList.toArray(new byte[0][]));
            plain.setData(data);
            EnvelopeMessage cipher = NativeEnvelope.encrypt(plain);
            SessionKey[] sessionKeys = new SessionKey[keyList.size()];
            for (int i = 0; i < sessionKeys.length; i++) {
                sessionKeys[i] = new SessionKey();
                sessionKeys[i].setKeyData(Base64.getEncoder().encodeToString(cipher.getKeys()[i]));
                sessionKeys[i].setPublicKeyHash(DatabaseSyncManager.bytesToHex(NativeEnvelope.sha1(keyList.get(i))).toLowerCase());
            }
            Attachment[] atts = new Attachment[data.length - 1];
            for (int i = 0; i < atts.length; i++) {
                atts[i] = new Attachment();
                atts[i].setFileExtension(type);
                atts[i].setContentBase64(Base64.getEncoder().encodeToString(cipher.getData()[i + 1]));
            }
            return ((SendMessageResponse) call((c, cb) -> c.sendMessage(Base64.getEncoder().encodeToString(cipher.getData()[0]), conversationId,
                    sessionKeys, atts, 0, cb))).getMessageId();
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
