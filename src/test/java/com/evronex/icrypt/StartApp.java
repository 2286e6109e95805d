package com.evronex.icrypt;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.evronex.EnvelopeMessage;
import com.evronex.NativeEnvelope;
import com.evronex.client.Attachment;
import com.evronex.client.GetMessageAttachmentResponse;
import com.evronex.client.GetUserPublicKeysResponse;
import com.evronex.client.LoginWithUsernameResponse;
import com.evronex.client.Message;
import com.evronex.client.NativeClient;
import com.evronex.client.Notification;
import com.evronex.client.PublicKey;
import com.evronex.client.Response;
import com.evronex.client.SendMessageResponse;
import com.evronex.client.SessionKey;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.common.DatabaseSyncManager;
import com.evronex.common.StagedRequest;
import com.evronex.fragments.SettingContainerActivity;
import com.evronex.models.Conversation;
import com.evronex.server.MessagingServer;
import com.github.johnpersano.supertoasts.SuperToast;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start command: starts the messaging server from stubs/, launches the manifest's launcher
 * activity as a device would (iCryptApp is the Application), lets it route to its first screen,
 * prints that screen and saves a picture of it to target/start-screen.png.
 *
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *
 * The rest is shared by the tests: each begins with begin() and ends with end(); launch() and
 * follow() reach each job as a user does; Peer is another user's install.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * The limit for launch() and awaitStarted(). waitFor() has its own limit of 300 tries 100 ms
     * apart.
     */
    private static final long cTimeoutMillis = 30000;
    /**
     * Set by begin() and stopped by end(). Tests lock on it to hold off connections.
     */
    public static MessagingServer server;

    @Test
    public void start() throws Exception {
        begin(null);
        try {
            Activity shown = launch();
            System.out.println("Shown: " + shown.getClass().getName());
            // Relative to the working directory, which is the project root under mvn.
            File png = new File("target/start-screen.png");
            savePng(shown, png);
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            // In finally, so the server stops even if the launch fails.
            end();
        }
    }

    /**
     * A fresh install against a fresh server: drops what an earlier test in this process left in the
     * app's statics and starts the server. With a passphrase, a new database is opened with it and the
     * app connects at once, as its screens have it do when they start. Returns a plain activity that
     * the app takes as its current one.
     */
    public static Activity begin(String passphrase) throws Exception {
        // Preferences, pending popups and the subscription are reset first; otherwise popupShown()
        // could find an earlier test's popups.
        CryptPreference.deleteAllInfo();
        SuperToast.cancelAllSuperToasts();
        iCryptApp.setSubscriptionType(SubscriptionType.Free);
        // Showing it first runs what the earlier test's screens left posted to the UI thread, which
        // may open this test's database with the default passphrase: it is made anew after that.
        Activity host = Robolectric.setupActivity(Activity.class);
        iCryptApp.setCurrentContext(host);
        // Closed before its file is deleted, so the next open makes a new one.
        DBManager.INSTANCE().closeDatabase();
        RuntimeEnvironment.getApplication().deleteDatabase("crypt.db");
        Conversation.discardAllData();
        // Started only once the app's state is reset, on the port the app uses.
        server = MessagingServer.start(iCryptApp.getServerPort());
        if (passphrase != null) {
            // openDatabase(true, ...) creates the database; setup fails here if it cannot be
            // opened.
            assertTrue(DBManager.INSTANCE().openDatabase(true, passphrase));
            CommunicationManager.INSTANCE().resumeServerConnection(false);
            // Waits up to about 30 s for the connection.
            waitFor(CommunicationManager.INSTANCE()::isConnected);
        }
        return host;
    }

    /** For a test class's @Rule: begin(passphrase) before each of its tests, end() after it. */
    public static TestRule session(final String passphrase) {
        // after() runs even when the test fails, so end() always follows begin().
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                begin(passphrase);
            }

            @Override
            protected void after() {
                end();
            }
        };
    }

    /** Stops the app's client (a stopped one is not reconnected by its timer), the server and the database. */
    public static void end() {
        // A test that never connected has no client to stop.
        if (CommunicationManager.INSTANCE().getClient() != null)
            CommunicationManager.INSTANCE().stopClient();
        server.stop();
        DBManager.INSTANCE().closeDatabase();
        Conversation.discardAllData();
    }

    /** Starts the launcher activity and returns the screen it routes to. */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent from the manifest, as a device would send it.
        Activity splash = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The splash opens the database on a worker thread, then routes on and finishes.
        long deadline = System.currentTimeMillis() + cTimeoutMillis;
        // Polls every 20 ms. The UI thread runs between polls, which the splash needs in order to
        // route.
        while (!splash.isFinishing()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the splash screen never routed on");
            }
            idle(20);
        }
        return follow(splash);
    }

    /** Shows each activity started since, until none is started; returns the last one shown. */
    public static Activity follow(Activity shown) {
        // Runs what the shown screen posted first, since it may start the next activity from
        // there.
        idle(0);
        Intent next;
        // Each started intent is taken off the queue as it is read, so each is shown once. The
        // chain ends when a screen starts nothing.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            shown = show(next);
            idle(0);
        }
        return shown;
    }

    /** Waits until the app starts an activity (e.g. after a server answer) and shows it. */
    public static Activity awaitStarted() {
        long deadline = System.currentTimeMillis() + cTimeoutMillis;
        Intent next;
        // For screens started from another thread, such as after a server answer. Polls every 20
        // ms for up to 30 s.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no activity was started");
            }
            idle(20);
        }
        return follow(show(next));
    }

    /** Runs what is posted to the UI thread, then lets other threads go on for a while. */
    public static void idle(long millis) {
        // Runs only what is due now. The sleep lets worker threads post more, which the second
        // idle runs. An interrupt is kept as the thread's flag.
        shadowOf(Looper.getMainLooper()).idle();
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition gives a value (a Boolean must be true). */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        // About 30 s in all: 300 tries 100 ms apart, plus the condition's own time. Null and FALSE
        // mean keep waiting; any other value, a non-Boolean too, is returned. An exception from
        // the condition ends the wait.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    @SuppressWarnings("unchecked")
    private static Activity show(Intent intent) {
        try {
            // The intent must name its component. The activity is built with the intent so it sees
            // its extras.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The decor view as laid out by setup, drawn at its own size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void savePng(Activity activity, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Whether a popup (SuperToast) with this text is shown. */
    public static boolean popupShown(String expected) {
        // Looks through every window's root, so a popup in a window of its own is found.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View text = windows.getRootView(name).findViewById(com.github.johnpersano.supertoasts.R.id.message_textview);
            if (text instanceof TextView && expected.equals(((TextView) text).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    public interface Request {
        void send(NativeClient client, NativeClient.ResponseCallback cb);
    }

    /** A call through CommunicationManager's queue, allowed before sign-in, as the registration screens make them. */
    public static Response queued(final Request request) throws Exception {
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

    /** The app registers "alice" (password "secret"), stores a fresh key pair and uploads it, which logs it in. */
    public static void signUpApp() throws Exception {
        enterApp(false);
    }

    /** The same, signing in to alice's existing account from this device. */
    public static void logInApp() throws Exception {
        enterApp(true);
    }

    /**
     * The token is stored before the key, and StagedRequest.updatePublicKey() uploads the key. The
     * canonical username arrives only after that login.
     */
    private static void enterApp(final boolean existing) throws Exception {
        Response r = queued((c, cb) -> {
            if (existing)
                c.loginWithUsername(iCryptApp.getDeviceID(), "android", null, "alice", "secret", cb);
            else
                c.registerWithUsername(iCryptApp.getDeviceID(), "android", null, "alice", "secret", cb);
        });
        CryptPreference.setAuthToken(((LoginWithUsernameResponse) r).getAuthToken());
        // A 1024-bit pair, the same size rsa() gives every Peer.
        KeyPair keys = rsa();
        CryptPreference.setRsaPrivateKey(keys.getPrivate().getEncoded());
        CryptPreference.setRsaPublicKey(keys.getPublic().getEncoded());
        StagedRequest.updatePublicKey();
        waitFor(() -> "alice".equals(CryptPreference.getCanonicalUsername()));
    }

    /** Looks the username up on the app's add-contact screen, which adds a found one with its keys. */
    public static PopupAddContact findContact(String username) {
        // Created and started, not resumed.
        PopupAddContact screen = Robolectric.buildActivity(PopupAddContact.class).create().start().get();
        ((EditText) screen.findViewById(R.id.editext_enter_user_name)).setText(username);
        screen.findViewById(R.id.btn_find_add).performClick();
        return screen;
    }

    public static void addContact(String username) throws Exception {
        // The screen finishes once the contact is found and added; the wait is about 30 s at most.
        waitFor(findContact(username)::isFinishing);
    }

    /**
     * begin(passphrase), with alice signed up on this app and bob, her contact, on another install
     * that has her as a contact too; returns bob.
     */
    public static Peer signInWithBob(String passphrase) throws Exception {
        begin(passphrase);
        // bob is registered before alice, and he adds her only once she exists.
        Peer bob = Peer.register("bob");
        signUpApp();
        bob.call((c, cb) -> c.addContactByUsername("alice", "", cb));
        // This app's side of the contact, stored locally under the id "id-bob".
        DBManager.INSTANCE().insertContact("id-bob", null, "bob", null, null, false);
        // as DlgGenerateInitialKey does after the first key: this device's key is kept locally
        DBManager.INSTANCE().getMyDeviceData();
        return bob;
    }

    /** The settings screen, as opened from the inbox, with the given tab chosen (its radio button's id, or 0 for the first). */
    public static SettingContainerActivity openSettings(int tab) {
        // setup() takes the screen through create, start and resume. The click switches the tab,
        // and idle(0) runs the switch.
        SettingContainerActivity settings = Robolectric.buildActivity(SettingContainerActivity.class).setup().get();
        if (tab != 0)
            settings.findViewById(tab).performClick();
        idle(0);
        return settings;
    }

    /** The shown tab's view with this id (the tabs reuse some ids). */
    public static View inTab(SettingContainerActivity settings, int id) {
        // The first visible fragment; null when none is visible.
        for (Fragment f : settings.getSupportFragmentManager().getFragments())
            if (f != null && f.isVisible())
                return f.getView().findViewById(id);
        return null;
    }

    /** Waits until the app, logged out, routes on to the sign-up screen again. */
    public static void awaitSignUp() {
        // Screens shown on the way are skipped; each wait has its own 30 s limit.
        Activity shown = awaitStarted();
        while (!(shown instanceof DlgSignUpWithUsernameOrPhoneNumber))
            shown = awaitStarted();
    }

    /** Types into the latest dialog's own text field and presses its positive button. */
    public static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** Waits until the latest dialog shows this message. */
    public static void awaitDialog(String message) throws Exception {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Only a showing dialog counts, compared by the text of its message.
            return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
        });
    }

    public static KeyPair rsa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    /** Another install: a raw client of the same server with its own key pair, which keeps what it is pushed. */
    public static class Peer implements NativeClient.ClientCallback {
        public final NativeClient client = new NativeClient();
        /**
         * Notifications and messages, in arrival order, until next() takes them.
         */
        final BlockingQueue<Object> pushed = new LinkedBlockingQueue<>();
        final CountDownLatch connected = new CountDownLatch(1);
        public final KeyPair keys = rsa();

        /**
         * Fails if the client does not connect within 10 s.
         */
        Peer() throws Exception {
            client.setClientCallback(this);
            client.start();
            assertTrue(connected.await(10, SECONDS));
        }

        /** Registers the user (password "secret") from its device "<username>-phone", logs in and uploads the device's key. */
        public static Peer register(String username) throws Exception {
            return join(username, username + "-phone", true, true);
        }

        /** Another device of a registered user. */
        public static Peer loginAs(String username, String device) throws Exception {
            return join(username, device, false, true);
        }

        /**
         * isNew registers, otherwise this logs in. Either answer carries a token, which then logs
         * this client in. withKey uploads the device's public key in Base64.
         */
        public static Peer join(String username, String device, boolean isNew, boolean withKey) throws Exception {
            Peer p = new Peer();
            Response r = p.call((c, cb) -> {
                if (isNew)
                    c.registerWithUsername(device, "android", null, username, "secret", cb);
                else
                    c.loginWithUsername(device, "android", null, username, "secret", cb);
            });
            String token = ((LoginWithUsernameResponse) r).getAuthToken();
            p.call((c, cb) -> c.loginViaAuthToken(token, cb));
            if (withKey)
                p.call((c, cb) -> c.updatePublicKeyForCurrentDevice(Base64.getEncoder().encodeToString(p.keys.getPublic().getEncoded()), cb));
            return p;
        }

        /**
         * One queue per call. The answer, a failure too, is returned within about 30 s, or the
         * wait fails.
         */
        public Response call(Request request) throws Exception {
            BlockingQueue<Response> answer = new LinkedBlockingQueue<>();
            request.send(client, answer::add);
            return waitFor(answer::poll);
        }

        /**
         * Items of other types taken on the way are dropped for good, so a later next() for them
         * will not see them.
         */
        public <T> T next(Class<T> type) throws Exception {
            return waitFor(() -> {
                Object o = pushed.poll();
                while (o != null && !type.isInstance(o))
                    o = pushed.poll();
                return type.cast(o);
            });
        }

        /** Decrypts the message text, or with a fetched attachment's content, that attachment; null without a key for this device. */
        public byte[] decrypt(Message m, String attachmentContent) {
            // Lowercase hex of the SHA-1 of the encoded public key, as send() sets in each session
            // key.
            String hash = DatabaseSyncManager.bytesToHex(NativeEnvelope.sha1(keys.getPublic().getEncoded())).toLowerCase();
            for (SessionKey k : m.getKeys())
                if (k.getPublicKeyHash().equals(hash))
                    return NativeEnvelope.decrypt(keys.getPrivate().getEncoded(), Base64.getMimeDecoder().decode(k.getKeyData()),
                            Base64.getMimeDecoder().decode(attachmentContent == null ? m.getContent() : attachmentContent));
            return null;
        }

        public String text(Message m) throws Exception {
            byte[] plain = decrypt(m, null);
            return plain == null ? null : new String(plain, "UTF-8");
        }

        public byte[] attachment(Message m) throws Exception {
            // Only the first attachment.
            String id = m.getAttachments()[0].getAttachmentId();
            return decrypt(m, ((GetMessageAttachmentResponse) call((c, cb) -> c.getMessageAttachment(m.getMessageId(), id, cb))).getContentBase64());
        }

        /**
         * Encrypts text (and an attachment of the given type, if any) for every device key of the
         * recipients, as the app's sendMessageToContact does, and sends it; returns its server id.
         */
        public String send(String conversationId, String[] recipients, String text, String type, byte[] attachment) throws Exception {
            List<byte[]> keyList = new ArrayList<>();
            // Every device key of every recipient, with one lookup per recipient.
            for (String r : recipients)
                for (PublicKey k : ((GetUserPublicKeysResponse) call((c, cb) -> c.getUserPublicKeys(r, cb))).getKeys())
                    keyList.add(Base64.getMimeDecoder().decode(k.getKeyData()));
            // data[0] is the text; data[1], present only when there is a type, is the attachment.
            byte[][] data = type == null ? new byte[][] { text.getBytes("UTF-8") } : new byte[][] { text.getBytes("UTF-8"), attachment };
            EnvelopeMessage plain = new EnvelopeMessage();
            plain.setKeys(keyList.toArray(new byte[0][]));
            plain.setData(data);
            EnvelopeMessage cipher = NativeEnvelope.encrypt(plain);
            SessionKey[] sessionKeys = new SessionKey[keyList.size()];
            // sessionKeys[i] pairs with keyList[i] by index.
            for (int i = 0; i < sessionKeys.length; i++) {
                sessionKeys[i] = new SessionKey();
                sessionKeys[i].setKeyData(Base64.getEncoder().encodeToString(cipher.getKeys()[i]));
                sessionKeys[i].setPublicKeyHash(DatabaseSyncManager.bytesToHex(NativeEnvelope.sha1(keyList.get(i))).toLowerCase());
            }
            // One attachment entry per data item after the text: none or one.
            Attachment[] atts = new Attachment[data.length - 1];
            for (int i = 0; i < atts.length; i++) {
                atts[i] = new Attachment();
                atts[i].setFileExtension(type);
                atts[i].setContentBase64(Base64.getEncoder().encodeToString(cipher.getData()[i + 1]));
            }
            // The text goes as the envelope's first data item.
            return ((SendMessageResponse) call((c, cb) -> c.sendMessage(Base64.getEncoder().encodeToString(cipher.getData()[0]), conversationId,
                    sessionKeys, atts, 0, cb))).getMessageId();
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
