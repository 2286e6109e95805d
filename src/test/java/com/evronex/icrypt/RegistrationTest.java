/*
 * Drives sign-up through the app's screens against the test server. Each test gets a fresh session
 * with no database open. Screens are reached through StartApp.launch and follow, and server
 * answers are awaited with awaitStarted. awaitCanonicalUsername polls the stored username, and
 * awaitPopup polls shown SuperToasts, each up to 30 seconds. The last test registers alice
 * directly from a peer client, then restarts the app holding only a token. It checks that the key
 * is made before the connection is up.
 */
package com.evronex.icrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.evronex.client.GetUserPublicKeysResponse;
import com.evronex.client.LoginWithUsernameResponse;
import com.evronex.client.PublicKey;
import com.evronex.client.Response;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Rule
    public final TestRule app = StartApp.session(null);

    @Test
    public void newUserRegistersByUsernameAndReachesTheInboxWithUsernameAndKeyStored() {
        // Registering the mixed-case "Carol" is expected to store the canonical name "carol", and
        // the auth token is saved before the passphrase screen appears.
        register(usernameScreen(), "Carol", "pw1", "pw1");
        Activity passphrase = StartApp.awaitStarted();
        assertEquals(DlgPassphrase.class, passphrase.getClass());
        assertNotNull(CryptPreference.getAuthToken());
        awaitCanonicalUsername("carol");

        // btn_not_paranoid skips the passphrase and goes to DlgGenerateInitialKey. Once the key
        // exists, that screen starts the inbox.
        passphrase.findViewById(R.id.btn_not_paranoid).performClick();
        assertEquals(DlgGenerateInitialKey.class, StartApp.follow(passphrase).getClass());
        assertEquals(ContentContainerActivity.class, StartApp.awaitStarted().getClass());
        assertNotNull(CryptPreference.getRsaPublicKey());
    }

    @Test
    public void takenUsernameAndWrongPasswordAreRefusedWithTheServersAnswer() {
        // Waiting for the next screen makes sure dave's account exists before a second sign-up
        // screen is built directly.
        register(usernameScreen(), "dave", "pw1", "pw1");
        StartApp.awaitStarted();
        DlgUsernameSignUpScreen again = Robolectric.buildActivity(DlgUsernameSignUpScreen.class).setup().get();
        // "Dave" differs from "dave" only in case, yet the server refuses it as taken.
        register(again, "Dave", "pw2", "pw2");
        awaitPopup("This username is already taken");
        type(again, R.id.edittext_login_username, "dave");
        type(again, R.id.edittext_login_password, "wrong");
        again.findViewById(R.id.btn_login).performClick();
        awaitPopup("Invalid username or password");
    }

    @Test
    public void mismatchingPasswordsAreRefusedOnScreen() {
        // Mismatched passwords are caught on screen, so no request is made and no token is stored.
        register(usernameScreen(), "erin", "pw1", "pw2");
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
        assertNull(CryptPreference.getAuthToken());
    }

    @Test
    public void newUserRegistersByPhoneWithTheSmsCodeNotAWrongOneAndReachesPassphrase() {
        Activity signUp = StartApp.launch();
        signUp.findViewById(R.id.btn_phone_no_pair).performClick();
        Activity number = StartApp.follow(signUp);
        type(number, R.id.txt_phone_number, "791234567");
        number.findViewById(R.id.btn_ok).performClick(); // no country chosen: the code field holds "+"
        assertEquals("Number cannot be empty", ShadowToast.getTextOfLatestToast());
        // Once a code is in the country field, it is joined with the number into +41791234567, as
        // the regex below expects.
        type(number, R.id.txt_country_code, "(+41)");
        // The server prints the SMS code to standard output. Output is captured only around the
        // request, and finally restores it even if no screen starts.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        Activity smsScreen;
        try {
            number.findViewById(R.id.btn_ok).performClick();
            smsScreen = StartApp.awaitStarted();
        } finally {
            System.setOut(out);
        }
        Matcher code = Pattern.compile("SMS to \\+41791234567: your verification code is (\\d{4})").matcher(printed.toString());
        assertTrue(printed.toString(), code.find());
        String right = code.group(1);
        // The wrong code differs only in its first digit, raised by one mod 10. For example,
        // "9012" becomes "0012", so it can never equal the right code.
        type(smsScreen, R.id.edit_sms_code, (char) ('0' + (right.charAt(0) - '0' + 1) % 10) + right.substring(1));
        smsScreen.findViewById(R.id.btn_confirm_code).performClick();
        awaitPopup("Please Enter valid Code");
        type(smsScreen, R.id.edit_sms_code, right);
        smsScreen.findViewById(R.id.btn_confirm_code).performClick();
        assertEquals(DlgPassphrase.class, StartApp.awaitStarted().getClass());
        // A phone sign-up uses the digits without the plus as its canonical username.
        awaitCanonicalUsername("41791234567");
    }

    @Test
    public void restartWithATokenAndNoKeyMakesTheKeyBeforeTheConnectionIsUpAndReachesTheInbox() throws Exception {
        // A peer client registers alice, so the server has the account while the app holds a token
        // but no key pair.
        Response r = new StartApp.Peer().call((c, cb) -> c.registerWithUsername(iCryptApp.getDeviceID(), "android", null, "alice", "secret", cb));
        DBManager.INSTANCE().openDatabase(true, iCryptApp.getDefaultPassphrase());
        CryptPreference.setAuthToken(((LoginWithUsernameResponse) r).getAuthToken());
        // the server takes no connection until this block ends
        synchronized (StartApp.server) {
            // With a token and no key, the splash routes to DlgGenerateInitialKey. The key is
            // stored while the server is held, so it must be made before any connection.
            assertEquals(DlgGenerateInitialKey.class, StartApp.launch().getClass());
            StartApp.waitFor(() -> CryptPreference.getRsaPublicKey() != null);
            assertFalse(CommunicationManager.INSTANCE().isConnected());
        }
        // Once the server is released, the app connects and moves on to the inbox.
        assertEquals(ContentContainerActivity.class, StartApp.awaitStarted().getClass());
        // the "Logging in..." tray notice goes with the server's first push after the login
        NotificationManager tray = (NotificationManager) iCryptApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        StartApp.waitFor(() -> shadowOf(tray).getAllNotifications().isEmpty());
        StartApp.Peer bob = StartApp.Peer.register("bob");
        // bob polls alice's keys until the app's upload shows up. A null return keeps waitFor
        // polling.
        PublicKey[] keys = StartApp.waitFor(() -> {
            PublicKey[] k = ((GetUserPublicKeysResponse) bob.call((c, cb) -> c.getUserPublicKeys("alice", cb))).getKeys();
            return k.length > 0 ? k : null;
        });
        // The MIME decoder accepts line-wrapped Base64, so the uploaded key can be compared byte
        // for byte with the stored one.
        assertArrayEquals(CryptPreference.getRsaPublicKey(), Base64.getMimeDecoder().decode(keys[0].getKeyData()));
    }

    private static DlgUsernameSignUpScreen usernameScreen() {
        Activity signUp = StartApp.launch();
        signUp.findViewById(R.id.btn_username_pair).performClick();
        return (DlgUsernameSignUpScreen) StartApp.follow(signUp);
    }

    private static void register(Activity screen, String username, String password, String retype) {
        type(screen, R.id.edittext_signup_username, username);
        type(screen, R.id.edittext_signup_password, password);
        type(screen, R.id.edittext_signup_retype, retype);
        screen.findViewById(R.id.btn_register).performClick();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Polls the main looper every 50 ms until the name matches or 30 s pass. The final
     * assertEquals then reports the expected and actual values.
     */
    private static void awaitCanonicalUsername(String expected) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!expected.equals(CryptPreference.getCanonicalUsername()) && System.currentTimeMillis() < deadline) {
            StartApp.idle(50);
        }
        assertEquals(expected, CryptPreference.getCanonicalUsername());
    }

    /**
     * On timeout, the assertion inside the loop fails with the popup's text. The 100 ms of looper
     * time advance the queue so the next SuperToast can show.
     */
    private static void awaitPopup(String expected) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!StartApp.popupShown(expected)) {
            assertTrue("popup '" + expected + "' shown", System.currentTimeMillis() < deadline);
            StartApp.idle(50);
            // popups show one after another, each for its time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
