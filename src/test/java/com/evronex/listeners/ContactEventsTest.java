/*
 * Checks that contact changes made on other devices reach the app's database and preferences:
 * alice's avatar change, a contact added from her tablet, and later Bob's last activity, device
 * key, display name, avatar and account removal. One test drives the steps in order, and each
 * later step finds Bob by the name, local record id or server id recorded after he was added. Each
 * action is followed by a waitFor condition on the app's stored state, so each step starts only
 * after the previous one has shown up. The png helper supplies the avatar strings.
 */
package com.evronex.listeners;

import static com.evronex.icrypt.StartApp.waitFor;
import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;

import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.StartApp.Peer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;

// alice's tablet changes her picture and adds Bob; the app (alice's phone) learns of both, then
// follows Bob going offline, his new device key, new name and avatar, and his account's removal.
@RunWith(RobolectricTestRunner.class)
public class ContactEventsTest {
    @Test
    public void contactAddedElsewhereThenItsStatusKeyNameAvatarAndRemovalReachTheApp() throws Exception {
        StartApp.begin("pass");
        try {
            StartApp.signUpApp();
            Peer tablet = Peer.loginAs("alice", "alice-tablet");
            // The tablet only counts as one of alice's devices once the first public key the app
            // stores for its own account equals the tablet's key.
            waitFor(() -> Arrays.equals(tablet.keys.getPublic().getEncoded(), DBManager.INSTANCE().getMyPublicKeys()[0]));

            // The seventh editUser argument carries the Base64 PNG avatar, and the other fields
            // are left null.
            tablet.call((c, cb) -> c.editUser(null, null, null, null, null, null, png(), null, null, null, cb));
            waitFor(CryptPreference::getAvatar);

            Peer bob = Peer.register("bob");
            tablet.call((c, cb) -> c.addContactByUsername("bob", "", cb));
            waitFor(() -> DBManager.INSTANCE().existsContact("bob"));
            // The server id is kept here for the avatar lookup near the end; the local record id
            // is looked up separately for key checks.
            String bobId = DBManager.INSTANCE().getContactServerIdByUserName("bob");

            bob.client.stop();
            // Stopping Bob's client should leave a non-empty last-activity value on his contact.
            waitFor(() -> !DBManager.INSTANCE().getContactLastActivityByName("bob").isEmpty());

            Peer laptop = Peer.loginAs("bob", "bob-laptop");
            long bobRecord = DBManager.INSTANCE().getContactIdByUserName("bob");
            // The condition asks for exactly one stored key, and the assertion below requires it
            // to be the laptop's, not the key Bob registered with.
            waitFor(() -> DBManager.INSTANCE().getContactPublicKey(bobRecord).size() == 1);
            assertArrayEquals(laptop.keys.getPublic().getEncoded(), DBManager.INSTANCE().getContactPublicKey(bobRecord).get(0));

            laptop.call((c, cb) -> c.changeUsername("Bobby", cb));
            // The record is still found by the name "bob", while the new name is read back as the
            // alternative user name.
            waitFor(() -> "Bobby".equals(DBManager.INSTANCE().getContactDataByName("bob").getAltUserName()));

            laptop.call((c, cb) -> c.editUser(null, null, null, null, null, null, png(), null, null, null, cb));
            waitFor(() -> DBManager.INSTANCE().getAvatarByContactServerId(bobId, false));

            laptop.call((c, cb) -> c.removeThisAccount("secret", cb));
            waitFor(() -> !DBManager.INSTANCE().existsContact("bob"));
        } finally {
            // Runs even when a wait or assertion fails, so the session is always closed.
            StartApp.end();
        }
    }

    /**
     * Builds a blank 50×50 ARGB bitmap and returns its PNG bytes as Base64, the string form
     * editUser takes; PNG is lossless, so the quality value 100 has no effect.
     */
    private static String png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
