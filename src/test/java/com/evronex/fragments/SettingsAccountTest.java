/*
 * Drives the account tab of settings for alice, signed in alongside bob: the about screen, the
 * avatar, the display name, the subscription screen and the device list. Robolectric records
 * started intents without launching them, so show takes the next one, checks its class and builds
 * that activity by hand. The device test holds the server's monitor from another thread so the
 * removal answer is held back while the progress dialog is checked. It then releases the monitor
 * and waits for the wipe notice and the list update.
 */
package com.evronex.fragments;

import static com.evronex.icrypt.StartApp.answer;
import static com.evronex.icrypt.StartApp.awaitDialog;
import static com.evronex.icrypt.StartApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.evronex.NativeEnvelope;
import com.evronex.client.NewAvatarNotification;
import com.evronex.client.WipeThisDeviceNotification;
import com.evronex.common.CryptPreference;
import com.evronex.common.DatabaseSyncManager;
import com.evronex.icrypt.Buy;
import com.evronex.icrypt.DlgAboutScreen_;
import com.evronex.icrypt.DlgSubscription;
import com.evronex.icrypt.R;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.StartApp.Peer;
import com.evronex.icrypt.SubscriptionType;
import com.evronex.icrypt.iCryptApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {
    private Peer bob;

    @Before
    public void signIn() throws Exception {
        // Returns the peer for bob, through which the test reads what the server forwards to him.
        bob = StartApp.signInWithBob("pass");
    }

    @After
    public void close() {
        StartApp.end();
    }

    @Test
    public void avatarReachesContactsUsernameChangesAndSubscriptionIsFree() throws Exception {
        // Tab 0 is the account tab in this test's use.
        SettingContainerActivity settings = StartApp.openSettings(0);

        // About screen from the header, and back.
        settings.findViewById(R.id.btn_inbox_setting).performClick();
        // The header button is expected to start the about activity, which finishes on back.
        Activity about = show(settings, DlgAboutScreen_.class);
        about.findViewById(R.id.header_back).performClick();
        assertTrue(about.isFinishing());

        // A picture picked from the gallery becomes alice's avatar on bob's side.
        settings.findViewById(R.id.profile_img).performClick();
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The next started intent is the gallery pick; answering it with the PNG makes the screen
        // store and send the avatar.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        NewAvatarNotification avatar = bob.next(NewAvatarNotification.class);
        // bob must receive exactly the bytes now stored locally as the avatar.
        assertArrayEquals(CryptPreference.getAvatar(), Base64.getMimeDecoder().decode(avatar.getAvatarBase64()));

        // A taken username is refused with the server's code; a free one is shown and kept.
        TextView name = (TextView) settings.findViewById(R.id.text_account_name);
        name.performClick();
        // answer fills and confirms the open prompt; "bob" is taken, so the message must carry the
        // server's error code.
        answer("bob");
        awaitDialog("The server declined the username you requested, with the error 'NotificationUsernameIsTaken'. Try a different username.");
        name.performClick();
        answer("Alicia");
        // The label changes only once the server accepts, so the test polls; only the display name
        // changes, not the canonical "alice".
        waitFor(() -> "Alicia".equals(name.getText().toString()));
        assertEquals("Alicia", CryptPreference.getDisplayUsername());
        assertEquals("alice", CryptPreference.getCanonicalUsername());

        // Subscription: Free, with Buy offered; an unpaid purchase leaves it Free.
        settings.findViewById(R.id.subscription_type).performClick();
        DlgSubscription subscription = (DlgSubscription) show(settings, DlgSubscription.class);
        // A free user sees the free features block and no expiration.
        assertEquals(View.VISIBLE, subscription.findViewById(R.id.free_features).getVisibility());
        assertEquals(View.GONE, subscription.findViewById(R.id.expiration).getVisibility());
        subscription.findViewById(R.id.btn_buy).performClick();
        StartApp.idle(0);
        // Buy is expected to start a purchase activity; with no payment made, the subscription
        // stays Free and the dialog stays open.
        show(subscription, Buy.BuyActivity.class);
        assertEquals(SubscriptionType.Free, iCryptApp.getSubscriptionType());
        assertFalse(subscription.isFinishing());
    }

    @Test
    public void devicesAreListedAndARemovedOneIsWiped() throws Exception {
        // A second login as alice adds a device whose key the screen must list as device 2.
        Peer tablet = Peer.loginAs("alice", "alice-tablet");

        SettingContainerActivity settings = StartApp.openSettings(0);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.device2).getVisibility());
        // A device is shown by the lowercase hex of the SHA-1 of its encoded public key.
        assertEquals(DatabaseSyncManager.bytesToHex(NativeEnvelope.sha1(tablet.keys.getPublic().getEncoded())).toLowerCase(),
                ((TextView) settings.findViewById(R.id.device_data2)).getText().toString());

        settings.findViewById(R.id.delete_device2).performClick();
        StartApp.idle(0);
        // The server answers only once the screen has shown that the device is being removed.
        CountDownLatch shown = new CountDownLatch(1), held = new CountDownLatch(1);
        // Holds the server's monitor until shown counts down or ten seconds pass; held tells the
        // test the monitor is taken before the removal is confirmed.
        new Thread(() -> {
            synchronized (StartApp.server) {
                held.countDown();
                try {
                    shown.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        }).start();
        held.await();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle(0);
        // While the server is held, the latest dialog is still showing; counting down shown then
        // lets the answer through.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shown.countDown();
        // The removed device must get a wipe notice, after which its row hides and the first
        // device's row stays.
        tablet.next(WipeThisDeviceNotification.class);
        waitFor(() -> settings.findViewById(R.id.device2).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.device1).getVisibility());
    }

    /**
     * Fails unless the next intent started from the given activity targets the expected class,
     * then builds and sets that activity up with the intent so its views can be clicked.
     */
    private static Activity show(Activity from, Class<? extends Activity> expected) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(expected, started).setup().get();
    }
}
