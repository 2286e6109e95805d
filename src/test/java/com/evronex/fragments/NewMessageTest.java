/*
 * Covers the new-message tab, where tapping one contact, or checking several in multi-choice mode,
 * starts a conversation. bill and bob are registered on the server and inserted as local contacts
 * before sign-up. Rows are a letter header followed by the matching contacts.
 * participantsOfStartedConversation waits for the conversation activity, loads the conversation by
 * the id in its intent and checks it was given a server id.
 */
package com.evronex.fragments;

import static com.evronex.icrypt.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.evronex.common.DBManager;
import com.evronex.icrypt.ContentContainerActivity;
import com.evronex.icrypt.R;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.StartApp.Peer;
import com.evronex.icrypt.SubscriptionType;
import com.evronex.icrypt.UserConversationActivity;
import com.evronex.icrypt.iCryptApp;
import com.evronex.models.Conversation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;

// Alice uses the app; bill and bob are registered on the same server and are her contacts.
@RunWith(RobolectricTestRunner.class)
public class NewMessageTest {
    private ContentContainerActivity host;
    private ListView list;

    @Before
    public void openNewMessageTab() throws Exception {
        StartApp.begin("pass");
        // Each peer is registered before its local contact row is inserted under an "id-" prefixed
        // id, all before sign-up.
        for (String name : new String[] { "bob", "bill" }) {
            Peer.register(name);
            DBManager.INSTANCE().insertContact("id-" + name, null, name, null, null, false);
        }
        StartApp.signUpApp();
        host = Robolectric.buildActivity(ContentContainerActivity.class).setup().get();
        // The tab switch is completed by idling the main looper, then the list is found by the
        // platform's list id.
        host.findViewById(R.id.radio_new_message).performClick();
        ShadowLooper.idleMainLooper();
        list = (ListView) host.findViewById(android.R.id.list);
    }

    @After
    public void close() {
        StartApp.end();
    }

    @Test
    public void tappingAContactOpensAConversationWithIt() throws Exception {
        // Rows: header "b", bill, bob.
        shadowOf(list).performItemClick(2);
        assertEquals(new HashSet<>(Arrays.asList("bob")), participantsOfStartedConversation());
    }

    @Test
    public void groupOfCheckedContactsStartsOnlyForPayingUsers() throws Exception {
        // The header click puts the list in multiple choice, so the item clicks below check rows
        // instead of opening a conversation.
        host.findViewById(R.id.header_conversation_mode).performClick();
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
        // Positions 1 and 2 are bill and bob, under the header at 0.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(2);

        // A free user gets a prompt instead of a conversation; dismissing it with the negative
        // button must start nothing.
        host.findViewById(R.id.new_conversation_group).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // After the upgrade, the same button starts one conversation with both checked contacts.
        iCryptApp.setSubscriptionType(SubscriptionType.Premium);
        host.findViewById(R.id.new_conversation_group).performClick();
        assertEquals(new HashSet<>(Arrays.asList("bill", "bob")), participantsOfStartedConversation());
    }

    @Test
    public void aCheckedContactStaysCheckedWhenASearchMovesItsRow() throws Exception {
        iCryptApp.setSubscriptionType(SubscriptionType.Premium);
        host.findViewById(R.id.header_conversation_mode).performClick();
        // Checks bob at position 2 before the filter moves him to position 1.
        shadowOf(list).performItemClick(2);
        // Rows now: header "b", bob.
        ((EditText) host.findViewById(R.id.contact_search)).setText("bo");
        // The group must hold bob, the contact checked before the filter, and not whatever now
        // sits at the checked position.
        host.findViewById(R.id.new_conversation_group).performClick();
        assertEquals(new HashSet<>(Arrays.asList("bob")), participantsOfStartedConversation());
    }

    private static java.util.Set<String> participantsOfStartedConversation() throws Exception {
        // Polls until an activity has been started, since the conversation is created through the
        // server before the screen opens.
        Intent started = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(UserConversationActivity.class.getName(), started.getComponent().getClassName());
        // The long extra is narrowed to int for the lookup, so record ids must fit in an int.
        Conversation c = Conversation.get((int) started.getLongExtra("conversation_id", 0));
        assertFalse(c.getServerId().isEmpty());
        // Compared as a set, so the participants' order does not matter.
        return new HashSet<>(c.getParticipants());
    }
}
