/*
 * Follows one group conversation from the app's side, as alice: Bob creates it with alice and
 * carol, renames it, gives it an avatar, carol leaves, and Bob then removes alice. Every step is
 * checked through Conversation.get on the group id and, for display, through the inbox ListView of
 * a ContentContainerActivity built at the start. Each step waits for the previous change to
 * appear, because later checks read the same conversation record and the same inbox row.
 */
package com.evronex.listeners;

import static com.evronex.icrypt.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.TextView;

import com.evronex.client.CreateConversationResponse;
import com.evronex.icrypt.ContentContainerActivity;
import com.evronex.icrypt.R;
import com.evronex.icrypt.StartApp;
import com.evronex.icrypt.StartApp.Peer;
import com.evronex.models.Conversation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

// Bob adds alice (the app) and carol to a group, renames it, gives it an avatar; carol leaves and
// Bob then removes alice.
@RunWith(RobolectricTestRunner.class)
public class ConversationEventsTest {
    /**
     * The rule built by StartApp.session wraps each test, where the other tests call begin and end
     * themselves.
     */
    @Rule
    public final TestRule app = StartApp.session("pass");

    @Test
    public void addedToAGroupThatIsRenamedGetsAnAvatarIsLeftByCarolAndThenRemovedFrom() throws Exception {
        StartApp.signUpApp();
        // Robolectric's setup() runs the activity through create, start and resume, so its inbox
        // list is live for the checks below.
        ListView inbox = (ListView) Robolectric.buildActivity(ContentContainerActivity.class).setup().get().findViewById(R.id.list_inbox);
        Peer bob = Peer.register("bob"), carol = Peer.register("carol");

        String group = ((CreateConversationResponse) bob.call((c, cb) -> c.createConversation(false, new String[] { "alice", "carol" }, cb))).getConversationId();
        Conversation added = waitFor(() -> Conversation.get(group));
        // Both sides become sets, so order is ignored; alice, the app's own user, is not expected
        // among the participants.
        assertEquals(new HashSet<>(Arrays.asList("bob", "carol")), new HashSet<>(added.getParticipants()));
        bob.send(group, new String[] { "alice", "carol" }, "welcome", null, null);
        // Only after Bob's first message does the wait expect exactly one inbox row.
        waitFor(() -> inbox.getAdapter().getCount() == 1);

        bob.call((c, cb) -> c.changeConversationName(group, "Team", cb));
        // Building a fresh view for position 0 reads the row from the adapter's current data
        // rather than a cached view.
        waitFor(() -> "Team".equals(((TextView) inbox.getAdapter().getView(0, null, inbox).findViewById(R.id.user_name)).getText().toString()));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 20×20 bitmap, compressed to PNG and sent as Base64, is enough to set an avatar.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        bob.call((c, cb) -> c.changeConversationAvatar(group, Base64.getEncoder().encodeToString(png.toByteArray()), cb));
        // waitFor hands back the condition's value, so the avatar itself is checked for null.
        assertNotNull(waitFor(() -> Conversation.get(group).getAvatar()));

        carol.call((c, cb) -> c.leaveConversation(group, cb));
        waitFor(() -> !Conversation.get(group).getParticipants().contains("carol"));

        bob.call((c, cb) -> c.removeFromConversation(group, new String[] { "alice" }, cb));
        // Removal must both drop the local conversation and empty the inbox.
        waitFor(() -> Conversation.get(group) == null && inbox.getAdapter().getCount() == 0);
    }
}
