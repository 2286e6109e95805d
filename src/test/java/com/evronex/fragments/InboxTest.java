/*
 * Tests the inbox list built from two local contacts and their conversations, without signing up.
 * It covers row contents, the typing status, opening a conversation on tap, renaming from the
 * context menu and the date shown for older last messages. Rows are read through text, which asks
 * the adapter for a fresh view, so assertions see the adapter's current data. One test checks that
 * a typing notice ending after its activity is destroyed logs nothing from a 'Timer- thread.
 */
package com.evronex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evronex.common.DBManager;
import com.evronex.common.ExceptionHandler;
import com.evronex.icrypt.ContentContainerActivity;
import com.evronex.icrypt.R;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.UserConversationActivity;
import com.evronex.listeners.ConversationChange;
import com.evronex.models.MessageID;
import com.evronex.models.Conversation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    private ContentContainerActivity host;
    private ListView list;

    @Before
    public void openInbox() throws Exception {
        StartApp.begin("pass");
        DBManager.INSTANCE().insertContact("id-bob", null, "bob", null, null, false);
        DBManager.INSTANCE().insertContact("id-carol", null, "carol", null, null, false);
        // Both conversations are created locally under fixed ids, so tests can look them up as
        // "conv-bob" and "conv-carol".
        Conversation.findOrCreate(new String[] { "bob" }, "conv-bob", true, true);
        Conversation.findOrCreate(new String[] { "carol" }, "conv-carol", true, true);
        host = Robolectric.buildActivity(ContentContainerActivity.class).setup().get();
        // Runs work posted during setup before the list is read.
        ShadowLooper.idleMainLooper();
        list = (ListView) host.findViewById(R.id.list_inbox);
    }

    @After
    public void close() {
        StartApp.end();
    }

    @Test
    public void listsConversationsShowsTypingAndOpensTappedOne() {
        assertEquals(2, list.getAdapter().getCount());
        // carol is expected at position 1 with no messages yet, leaving bob at position 0.
        assertEquals("carol", text(1, R.id.user_name));
        assertEquals("No messages.", text(1, R.id.txt_user_status));

        // The typing event reaches the row through the main looper, so it is idled before the row
        // is read again.
        ConversationChange.userIsTyping("carol", "conv-carol");
        ShadowLooper.idleMainLooper();
        assertEquals("typing...", text(1, R.id.txt_user_status));

        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserConversationActivity.class.getName(), started.getComponent().getClassName());
        // The conversation is passed by its local record id under "conversation_id"; 0 comes back
        // if the extra is missing.
        assertEquals(Conversation.getRecordId("conv-carol"), started.getLongExtra("conversation_id", 0));
    }

    @Test
    public void leavingWhileSomeoneIsShownTypingDoesNotCrash() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler()); // as the app's threads set it
        // This activity is destroyed while the typing notice is still shown, and its views are
        // never read again.
        ActivityController<ContentContainerActivity> left = Robolectric.buildActivity(ContentContainerActivity.class).setup();
        ConversationChange.userIsTyping("carol", "conv-carol");
        ShadowLooper.idleMainLooper();
        left.pause().stop().destroy();
        Thread.sleep(6000); // the typing notice ends 5 seconds after the typing event
        // Uncaught exceptions are logged under the handler's tag; any message naming a 'Timer-
        // thread fails the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ExceptionHandler"))
            assertFalse(item.msg, item.msg.contains("'Timer-"));
    }

    @Test
    public void contextMenuRenamesTheLongPressedConversation() {
        // Row 1 is carol's conversation here, so the rename applies to "conv-carol".
        final View row = list.getAdapter().getView(1, null, list);
        // As a ListView builds it for a long-pressed row: the position and the adapter's item id.
        RoboMenuItem rename = new RoboMenuItem(1002) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 1, list.getAdapter().getItemId(1));
            }
        };
        FragmentContentInbox inbox = (FragmentContentInbox) host.getSupportFragmentManager().getFragments().get(0);
        // Item 1002 is the id the test expects to open the rename dialog, whose content view is
        // the EditText filled next.
        assertTrue(inbox.onContextItemSelected(rename));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Team");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Team", Conversation.get("conv-carol").getConversationName());
        // After the rename the conversation is expected at position 0, so the rename also changes
        // the list order.
        assertEquals("Team", text(0, R.id.user_name));
    }

    @Test
    public void olderLastMessagesShowTheDayOrTheYear() throws Exception {
        // Midnight today minus one hour lands at 23:00 the day before, so the message falls on
        // yesterday at any current time.
        Calendar yesterday = Calendar.getInstance();
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.add(Calendar.HOUR_OF_DAY, -1);
        Calendar old = Calendar.getInstance();
        // Three years back is past the yesterday case, so only the year is expected.
        old.add(Calendar.YEAR, -3);
        Conversation.addMessage(MessageID.create("conv-bob"), null, "hi", DBManager.formatDate(yesterday.getTime(), true), null, true, 0, 0, true);
        Conversation.addMessage(MessageID.create("conv-carol"), null, "hi", DBManager.formatDate(old.getTime(), true), null, true, 0, 0, true);
        // The row updates asynchronously after the messages are added, so the test waits until
        // carol's row shows a time.
        StartApp.waitFor(() -> !text(1, R.id.txt_seen_time).isEmpty());

        assertEquals("Yesterday", text(0, R.id.txt_seen_time));
        assertEquals(String.valueOf(old.get(Calendar.YEAR)), text(1, R.id.txt_seen_time));
    }

    /**
     * Builds a new view for the position instead of reading the list's children, so it works
     * whether or not the row is laid out.
     */
    private String text(int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
