package com.evronex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.evronex.client.NewMessage;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.StartApp.Peer;
import com.evronex.models.MessageID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The app sends through CommunicationManager to Bob, whose phone and tablet have keys on the server; the
// message is encrypted for both and reaches his laptop too, whose key the app never got.
@RunWith(RobolectricTestRunner.class)
public class MessageForTwoDevicesTest {
    @Test
    public void messageForTwoDevicesIsReadOnEachAndNotOnAThird() throws Exception {
        Activity activity = StartApp.begin("pass");
        try {
            // All three of Bob's devices exist before the app signs up and adds him; only the
            // laptop's key stays outside what the app fetched.
            Peer phone = Peer.register("bob"), tablet = Peer.loginAs("bob", "bob-tablet"), laptop = Peer.join("bob", "bob-laptop", false, false);

            // The app signs up as alice through its call queue, logs in and adds Bob with his keys.
            StartApp.signUpApp();
            StartApp.addContact("bob");

            String conversationId = CommunicationManager.INSTANCE().createConversation(activity, true, new String[] { "bob" });
            assertNotNull(conversationId);
            CommunicationManager.INSTANCE().sendMessageToContact(MessageID.create(conversationId), "hello bob",
                    new long[] { DBManager.INSTANCE().getContactIdByUserName("bob") }, activity, null, 86400);

            assertEquals("hello bob", phone.text(phone.next(NewMessage.class)));
            assertEquals("hello bob", tablet.text(tablet.next(NewMessage.class)));
            // The laptop still gets the message, but text() gives null because no copy was
            // encrypted for its key.
            assertNull(laptop.text(laptop.next(NewMessage.class)));
        } finally {
            // Runs even when an assertion fails, so the next test starts from a fresh app.
            StartApp.end();
        }
    }
}
