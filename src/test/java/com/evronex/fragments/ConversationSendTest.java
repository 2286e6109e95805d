/*
 * Robolectric tests of sending from the conversation screen, with Bob as a second registered
 * device that receives whatever the app sends. The setup signs the app up, registers Bob, adds him
 * as a contact, creates the conversation on the server, opens it and finds the
 * FragmentUserConversation in its index_holder. Each test drives the screen through views or
 * context-menu items, and checks the result through bob.next, which returns Bob's next
 * notification of the given type.
 */
package com.evronex.fragments;

import static com.evronex.icrypt.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.evronex.client.MessageDeletedNotification;
import com.evronex.client.NewMessage;
import com.evronex.client.UserIsTypingNotification;
import com.evronex.common.CommunicationManager;
import com.evronex.icrypt.AttachmentImageActivity;
import com.evronex.icrypt.AttachmentMapActivity;
import com.evronex.icrypt.Buy;
import com.evronex.icrypt.R;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.StartApp.Peer;
import com.evronex.icrypt.SubscriptionType;
import com.evronex.icrypt.UserConversationActivity;
import com.evronex.icrypt.iCryptApp;
import com.evronex.models.Conversation;
import com.evronex.models.Message.MessageStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

// Alice (the app) sends to Bob, a second user's device, from the conversation screen.
@RunWith(RobolectricTestRunner.class)
public class ConversationSendTest {
    /**
     * Bob's device; bob.text and bob.attachment read a received message's content.
     */
    private Peer bob;
    private String conversationId;
    private UserConversationActivity screen;
    private FragmentUserConversation fragment;

    @Before
    public void openConversationWithBob() throws Exception {
        Activity host = StartApp.begin("pass");
        StartApp.signUpApp();
        bob = Peer.register("bob");
        StartApp.addContact("bob");
        conversationId = CommunicationManager.INSTANCE().createConversation(host, true, new String[] { "bob" });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserConversationActivity.class)
                .putExtra("conversation_id", (long) Conversation.getRecordId(conversationId));
        screen = Robolectric.buildActivity(UserConversationActivity.class, intent).setup().get();
        fragment = (FragmentUserConversation) screen.getSupportFragmentManager().findFragmentById(R.id.index_holder);
        // Each call takes one started activity off the queue, so this empties it and later reads
        // see only what the test starts.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);
    }

    @After
    public void close() {
        StartApp.end();
    }

    @Test
    public void typingIsShownToBobAndAFreeUsersChosenTimeFallsBackToTheDefault() throws Exception {
        ((EditText) screen.findViewById(R.id.edittext_chat_message)).setText("one minute");
        // Typing alone sends Bob a typing notice naming alice and this conversation.
        UserIsTypingNotification typing = bob.next(UserIsTypingNotification.class);
        assertEquals("alice", typing.getUserName());
        assertEquals(conversationId, typing.getConversationId());

        // The item id is the base send time plus one minute; the app's default subscription gets a
        // dialog instead, and its positive button starts the store.
        fragment.onContextItemSelected(new RoboMenuItem(FragmentUserConversation.cBaseSendTime + FragmentUserConversation.cOneMinute));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Robolectric.buildActivity(Buy.BuyActivity.class, store).setup();

        NewMessage received = bob.next(NewMessage.class);
        assertEquals("one minute", bob.text(received));
        // The message still goes out, with the default lifespan of 86400 seconds, one day.
        assertEquals(86400, received.getSelfDestructLifespan());
        assertEquals("Sending with default self-destruct time.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGalleryPhotoWithACaptionReachesBob() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 40 by 30 PNG in the cache directory stands for the photo picked from the gallery.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        fragment.onContextItemSelected(new RoboMenuItem(R.id.add_photo));
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // Returns the picked file's URI to the screen as the gallery's result, which starts
        // AttachmentImageActivity.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AttachmentImageActivity attach = Robolectric.buildActivity(AttachmentImageActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ((EditText) attach.findViewById(R.id.edittext_chat_message)).setText("my cat");
        Thread.sleep(500); // the user looks at the preview while the full picture is encoded
        attach.findViewById(R.id.btn_post_message).performClick();

        NewMessage received = bob.next(NewMessage.class);
        assertEquals("my cat", bob.text(received));
        byte[] png = bob.attachment(received);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(png, 0, png.length, size);
        // Bob gets the picture at its full 40 by 30 size; only the bounds are decoded.
        assertEquals(40, size.outWidth);
        assertEquals(30, size.outHeight);
        waitFor(attach::isFinishing);
    }

    @Test
    public void aSharedLocationReachesBobAsLatLng() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(8.25);
        fix.setTime(System.currentTimeMillis());
        // A GPS fix at 47.5, 8.25 that the map screen picks up.
        shadowOf(locations).simulateLocation(fix);
        fragment.onContextItemSelected(new RoboMenuItem(R.id.add_location));
        AttachmentMapActivity map = Robolectric.buildActivity(AttachmentMapActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        map.findViewById(R.id.btn_post_message).performClick();
        assertTrue(map.isFinishing());

        NewMessage received = bob.next(NewMessage.class);
        assertEquals("location", received.getAttachments()[0].getFileExtension());
        // The location arrives as a "location" attachment holding "lat:lng" in UTF-8.
        assertEquals("47.5:8.25", new String(bob.attachment(received), "UTF-8"));
    }

    @Test
    public void deletingAMessageIsForPayingUsersAndRemovesItForBob() throws Exception {
        ((EditText) screen.findViewById(R.id.edittext_chat_message)).setText("oops");
        screen.findViewById(R.id.btn_post_message).performClick();
        String sent = bob.next(NewMessage.class).getMessageId();
        ListView list = (ListView) screen.findViewById(R.id.chat_list);
        // Deletion is tried only after the row is listed and the sent message is stored and no
        // longer Sending.
        waitFor(() -> list.getAdapter().getCount() == 1
                && Conversation.getMessageFromAny(sent) != null && Conversation.getMessageFromAny(sent).getMessageStatus() != MessageStatus.Sending);

        fragment.onContextItemSelected(deleteItem(list));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The negative button on the dialog leaves the message in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNotNull(Conversation.getMessageFromAny(sent));

        int recordId = Conversation.getMessageFromAny(sent).getMessageRecordId();
        iCryptApp.setSubscriptionType(SubscriptionType.Premium);
        // With Premium set, the same delete goes through at once: Bob is told and the message is
        // removed locally.
        fragment.onContextItemSelected(deleteItem(list));
        assertEquals(sent, bob.next(MessageDeletedNotification.class).getMessageId());
        assertNull(Conversation.getMessageFromAny(sent));
        Conversation.assignServerIdToMessage(recordId, sent, conversationId); // a late acknowledgment is ignored
        // The list must also drop the deleted row.
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    // "Options" -> "Delete message" as the list builds it for its long-pressed first row.
    private RoboMenuItem deleteItem(final ListView list) {
        final View row = list.getAdapter().getView(0, null, list);
        // Carries the list's id with menu info for position 0, as a long press on the first row
        // gives.
        RoboMenuItem item = new RoboMenuItem(R.id.chat_list) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, list.getAdapter().getItemId(0));
            }
        };
        // The delete action is chosen by this title.
        item.setTitle(screen.getString(R.string.delete_message));
        return item;
    }
}
