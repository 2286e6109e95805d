package com.evronex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.evronex.client.NativeClient;
import com.evronex.client.RegisterWithUsernameResponse;
import com.evronex.client.Response;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.icrypt.ContentContainerActivity;
import com.evronex.icrypt.R;
import com.evronex.icrypt.SubscriptionType;
import com.evronex.icrypt.UserConversationActivity;
import com.evronex.icrypt.iCryptApp;
import com.evronex.models.Conversation;
import com.evronex.server.MessagingServer;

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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

// Alice uses the app; bill and bob are registered on the same server and are her contacts.
@RunWith(RobolectricTestRunner.class)
public class NewMessageTest {
    private MessagingServer server;
    private ContentContainerActivity host;
    private ListView list;

    @Before
    public void openNewMessageTab() throws Exception {
        server = MessagingServer.start(iCryptApp.getServerPort());
        iCryptApp.setCurrentContext(Robolectric.setupActivity(Activity.class));
        assertTrue(DBManager.INSTANCE().openDatabase(true, "pass"));
        for (String name : new String[] { "bob", "bill" }) {
            register(name);
            DBManager.INSTANCE().insertContact("id-" + name, null, name, null, null, false);
        }
        CryptPreference.setAuthToken(register("alice"));
        host = Robolectric.buildActivity(ContentContainerActivity.class).setup().get();
        host.findViewById(R.id.radio_new_message).performClick();
        ShadowLooper.idleMainLooper();
        list = (ListView) host.findViewById(android.R.id.list);
    }

    @After
    public void close() {
        DBManager.INSTANCE().closeDatabase();
        Conversation.discardAllData();
        iCryptApp.setSubscriptionType(SubscriptionType.Free);
        server.stop();
    }

    @Test
    public void tappingAContactOpensAConversationWithIt() throws Exception {
        // Rows: header "b", bill, bob.
        shadowOf(list).performItemClick(2);
        assertEquals(new HashSet<>(Arrays.asList("bob")), participantsOfStartedConversation());
    }

    @Test
    public void groupOfCheckedContactsStartsOnlyForPayingUsers() throws Exception {
        host.findViewById(R.id.header_conversation_mode).performClick();
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(2);

        host.findViewById(R.id.new_conversation_group).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        iCryptApp.setSubscriptionType(SubscriptionType.Premium);
        host.findViewById(R.id.new_conversation_group).performClick();
        assertEquals(new HashSet<>(Arrays.asList("bill", "bob")), participantsOfStartedConversation());
    }

    private static java.util.Set<String> participantsOfStartedConversation() throws Exception {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                assertEquals(UserConversationActivity.class.getName(), started.getComponent().getClassName());
                Conversation c = Conversation.get((int) started.getLongExtra("conversation_id", 0));
                assertFalse(c.getServerId().isEmpty());
                return new HashSet<>(c.getParticipants());
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no conversation was opened");
    }

    // Registers a username on the server from its own device, as a second install would.
    private static String register(String name) throws Exception {
        final BlockingQueue<Response> answer = new LinkedBlockingQueue<>();
        CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("test") {
            @Override
            public boolean call(CommunicationManager.Client client) {
                client.registerWithUsername(name + "-phone", "android", null, name, "secret", this);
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
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            Response r = answer.poll();
            if (r != null) {
                return ((RegisterWithUsernameResponse) r).getAuthToken();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("registration timed out");
    }
}
