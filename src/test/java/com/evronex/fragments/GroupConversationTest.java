/*
 * Robolectric test of a group conversation as its owner sees it. The app signs up as alice,
 * registers Bob, Carol and Dave as peer devices, adds all three as contacts and creates a
 * conversation with Bob and Carol only. The conversation screen opens ConversationInfo, whose
 * participant list is read through names after each step. Every change is checked both in that
 * list and in the notification the affected peer receives.
 */
package com.evronex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evronex.client.SomeoneLeftConversationNotification;
import com.evronex.client.YouWereAddedToConversationNotification;
import com.evronex.common.CommunicationManager;
import com.evronex.icrypt.ConversationInfo;
import com.evronex.icrypt.R;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.StartApp.Peer;
import com.evronex.icrypt.UserConversationActivity;
import com.evronex.models.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

// Alice (the app) owns a group with Bob and Carol; Dave is a contact of hers outside it.
@RunWith(RobolectricTestRunner.class)
public class GroupConversationTest {
    @Test
    public void theOwnerSeesParticipantsAddsAndRemovesMembersAndLeaves() throws Exception {
        // begin runs in the test body, so the finally below ends it even when an assertion fails.
        Activity host = StartApp.begin("pass");
        try {
            StartApp.signUpApp();
            Peer bob = Peer.register("bob"), carol = Peer.register("carol"), dave = Peer.register("dave");
            for (String name : new String[] { "bob", "carol", "dave" })
                StartApp.addContact(name);
            // False here, where the one-to-one conversations in the other tests pass true.
            String group = CommunicationManager.INSTANCE().createConversation(host, false, new String[] { "bob", "carol" });
            Intent open = new Intent(RuntimeEnvironment.getApplication(), UserConversationActivity.class)
                    .putExtra("conversation_id", (long) Conversation.getRecordId(group));
            UserConversationActivity screen = Robolectric.buildActivity(UserConversationActivity.class, open).setup().get();
            screen.findViewById(R.id.menubar).performClick();
            // Tapping the menu bar starts ConversationInfo, which is built from that started
            // intent.
            ConversationInfo info = Robolectric.buildActivity(ConversationInfo.class, shadowOf(screen).getNextStartedActivity()).setup().get();
            ListView list = (ListView) info.findViewById(R.id.list);
            assertEquals("bob carol", names(list));

            // The add button's menu offers the contacts outside the conversation: only dave.
            info.findViewById(R.id.btn_add_contact).performClick();
            // Item 0 is the first contact offered, which is dave.
            info.onContextItemSelected(new RoboMenuItem(0));
            assertEquals("bob carol dave", names(list));
            assertEquals(group, dave.next(YouWereAddedToConversationNotification.class).getConversation().getConversationId());

            // Row 1 is carol; removing her tells carol with no username and bob with hers.
            list.getAdapter().getView(1, null, list).findViewById(R.id.remove_contact).performClick();
            assertEquals("bob dave", names(list));
            assertNull(carol.next(SomeoneLeftConversationNotification.class).getUsername());
            assertEquals("carol", bob.next(SomeoneLeftConversationNotification.class).getUsername());

            // Leaving closes the screen, deletes the conversation locally and tells bob that alice
            // left.
            info.findViewById(R.id.buttonLeaveConversation).performClick();
            assertTrue(info.isFinishing());
            assertNull(Conversation.get(group));
            assertEquals("alice", bob.next(SomeoneLeftConversationNotification.class).getUsername());
        } finally {
            StartApp.end();
        }
    }

    /**
     * Joins the user_name text of every row with single spaces, for example "bob carol".
     */
    private static String names(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++)
            s.append(i == 0 ? "" : " ").append(((TextView) adapter.getView(i, null, list).findViewById(R.id.user_name)).getText());
        return s.toString();
    }
}
