/*
 * Builds each chat row from a Message: a day header when its date differs from the previous
 * message's, an avatar and time unless the message continues the same contact's run, the text or a
 * placeholder, an attachment loaded through DBManager, the delivery status with a retry button,
 * and a self-destruct countdown. Binding an incoming unread message queues a mark-as-seen on the
 * main thread. Between startMonitoring and stopMonitoring a one-second timer runs tick on the UI
 * thread, which removes expired messages and refreshes the list. DBManager's self-destruct updates
 * also refresh it. Avatars are cached in static fields shared by every instance.
 */
package com.evronex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evronex.common.BitmapHelper;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.DBManager;
import com.evronex.fragments.FragmentUserConversation;
import com.evronex.icrypt.R;
import com.evronex.models.Message;
import com.evronex.models.Message.MessageStatus;
import com.evronex.models.MessageID;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The messages of one conversation, oldest first: other participants' on the left, the user's own on the right.
 */
public class ChatListAdapter extends BaseAdapter implements DBManager.OnSelfDestructUpdate, DBManager.OnLoadAttachment {
    /** Rounded avatars by username (the key may be null) */
    public static Map<String, Bitmap> usedBitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /** The user's own rounded avatar */
    public static Bitmap myBitmap;

    private final Context context;
    private final Activity activity;
    /**
     * Bound to the main looper so the mark-as-seen runnable runs after the current getView and
     * layout pass, not inside it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Its output strings are compared between neighbouring messages to decide day headers, so only
     * the calendar day matters, not the time.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
    /**
     * Held by reference, not copied: tick removes expired messages from this same list, so the
     * caller's list shrinks too.
     */
    private List<Message> messages;
    /**
     * Set only by startMonitoring; tick calls it, which is safe because the timer that drives tick
     * is started in the same method.
     */
    private FragmentUserConversation fragment;
    /**
     * Null until startMonitoring, so stopMonitoring must only be called after it.
     */
    private Timer timer;

    public ChatListAdapter(Context context, List<Message> messages, Activity activity) {
        this.context = context;
        this.messages = messages;
        this.activity = activity;
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged for the list to redraw.
     */
    public void updateMessages(List<Message> messages) {
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    // The conversation's context menu takes the id as the position
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types so a recycled row is always handed back with the layout of its own side;
        // getView relies on this and inflates only when convertView is null.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the user's own message (right layout), type 0 everyone else's (left layout).
        return messages.get(position).isMine() ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message msg = messages.get(position);
        View row = convertView;
        if (row == null)
            row = LayoutInflater.from(context).inflate(msg.isMine() ? R.layout.layout_chat_right : R.layout.layout_chat_left, parent, false);

        String day = dayFormat.format(msg.getTime());
        // Position 0 always gets a header; later rows get one only when their formatted day string
        // differs from the row above, so a run of messages from one day shares a single header.
        boolean newDay = position == 0 || !day.contentEquals(dayFormat.format(messages.get(position - 1).getTime()));
        row.findViewById(R.id.chat_date_container).setVisibility(newDay ? View.VISIBLE : View.GONE);
        ((TextView) row.findViewById(R.id.chat_date)).setText(day);

        boolean sameContact = msg.getIsFromSameContact();
        row.findViewById(R.id.imageviw_chat_connection_image_container).setVisibility(sameContact ? View.GONE : View.VISIBLE);
        // The time goes in msgtime_noavatar when the avatar is hidden and in msgtime otherwise;
        // the next line toggles the no-avatar field so a recycled row never keeps the wrong one
        // showing.
        TextView time = (TextView) row.findViewById(sameContact ? R.id.msgtime_noavatar : R.id.msgtime);
        time.setText(msg.getSpannedTime());
        row.findViewById(R.id.msgtime_noavatar).setVisibility(sameContact ? View.VISIBLE : View.GONE);
        // The avatar is fetched only when shown; getAvatar caches it so scrolling does not rebuild
        // the bitmap.
        if (!sameContact)
            ((ImageView) row.findViewById(R.id.chat_user_avatar)).setImageBitmap(getAvatar(msg.getSender()));

        TextView text = (TextView) row.findViewById(R.id.textview_chat_message);
        // An undecrypted message with status Undecryptable shows DBManager's fixed text; any other
        // undecrypted status shows "Encrypted message".
        if (msg.isDecrypted())
            text.setText(msg.getMessageText());
        else
            text.setText(msg.getMessageStatus() == MessageStatus.Undecryptable ? DBManager.MESSAGE_CANT_BE_DECRYPTED : "Encrypted message");

        ImageView picture = (ImageView) row.findViewById(R.id.message_picture);
        // The tag ties the picture to this message so onLoadAttachment can drop a result whose row
        // has since been rebound to another message; the two resets clear what a recycled row
        // showed before.
        picture.setTag(msg);
        picture.setImageDrawable(null);
        row.findViewById(R.id.linearAttachment).setVisibility(View.GONE);
        if (msg.isDecrypted() && msg.getHasAttachment())
            DBManager.INSTANCE().loadAttachment(msg, row, this);

        TextView status = (TextView) row.findViewById(R.id.message_status);
        status.setVisibility(msg.isMine() ? View.VISIBLE : View.GONE);
        // The text is the enum constant's name, e.g. NotSent.
        status.setText(msg.getMessageStatus().toString());
        View retry = row.findViewById(R.id.retryButton);
        // The left layout may have no retry button, hence the null check.
        if (retry != null) {
            retry.setVisibility(msg.getMessageStatus() == MessageStatus.NotSent ? View.VISIBLE : View.GONE);
            // A new listener on every bind makes it capture the message now shown, not the one the
            // recycled view held first.
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The resend runs on its own thread, off the UI thread, named so it can be
                    // told apart.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CommunicationManager.INSTANCE().resendMessage(msg, activity);
                        }
                    }, "resendMessage").start();
                }
            });
        }

        TextView selfDestruct = (TextView) row.findViewById(R.id.time_to_self_destruct);
        Integer seconds = msg.secondsToSelfDestruct();
        selfDestruct.setVisibility(seconds == null ? View.GONE : View.VISIBLE);
        // Example: 3725 seconds gives 3725/3600 = 1 hour, 3725/60 = 62 % 60 = 2 minutes, 3725 % 60
        // = 5 seconds, so "1:02:05"; hours do not wrap, so 90000 shows "25:00:00".
        if (seconds != null)
            selfDestruct.setText(String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));

        // Shown now, so read: after the list has been laid out, mark it seen (this starts its countdown)
        if (!msg.isMine() && msg.getMessageStatus() != MessageStatus.Read)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Re-checked because several binds of the same message can queue several
                    // posts; the call is skipped if the status is already Read when the post runs.
                    if (msg.getMessageStatus() != MessageStatus.Read)
                        CommunicationManager.INSTANCE().markMessageSeen(msg);
                }
            });
        return row;
    }

    /**
     * A null username stands for the user's own avatar, built from CryptPreference once and kept
     * in myBitmap; other users' avatars are built once per username and kept in usedBitmaps, which
     * nothing here ever clears.
     */
    private static Bitmap getAvatar(String username) {
        if (username == null) {
            if (myBitmap == null)
                myBitmap = roundedAvatar(CryptPreference.getAvatar());
            return myBitmap;
        }
        Bitmap bitmap = usedBitmaps.get(username);
        if (bitmap == null) {
            bitmap = roundedAvatar(DBManager.INSTANCE().getSmallAvatarByUsername(username, true));
            usedBitmaps.put(username, bitmap);
        }
        return bitmap;
    }

    private static Bitmap roundedAvatar(byte[] bytes) {
        // With no stored avatar, DBManager's replacement avatar is used instead.
        if (bytes == null)
            bytes = DBManager.INSTANCE().getReplacementAvatarByUsername(null);
        return BitmapHelper.convertByteArrayToRoundBitmap(bytes);
    }

    /**
     * Nothing needs preparing before the load starts.
     */
    @Override
    public void beforeLoadAttachment(Message msg, Object data) {
    }

    // Runs on the loading thread, or at once when the attachment was already loaded
    @Override
    public void onLoadAttachment(final Message msg, Object data) {
        // The bitmap is decoded here, before switching to the UI thread, and cached on the message
        // so later binds of it skip the decode.
        final View row = (View) data;
        if (DBManager.ATTACHMENT_IMAGE_TYPE.equals(msg.getContentType()) && msg.getCachedBitmap() == null)
            msg.setCachedBitmap(BitmapFactory.decodeByteArray(msg.getContent(), 0, msg.getContent().length));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView picture = (ImageView) row.findViewById(R.id.message_picture);
                // The row was rebound to another message while loading, so this result is dropped.
                if (picture.getTag() != msg)
                    return;
                if (DBManager.ATTACHMENT_IMAGE_TYPE.equals(msg.getContentType())) {
                    picture.setImageBitmap(msg.getCachedBitmap());
                    row.findViewById(R.id.linearAttachment).setVisibility(View.VISIBLE);
                } else if (DBManager.ATTACHMENT_LOCATION_TYPE.equals(msg.getContentType())) {
                    String location = new String(msg.getContent(), StandardCharsets.UTF_8);
                    // With a caption the text becomes the caption, a line break, then the
                    // location; with a blank caption only the location shows.
                    String caption = msg.getMessageText().toString().trim();
                    ((TextView) row.findViewById(R.id.textview_chat_message)).setText(caption.isEmpty() ? location : caption + "\n" + location);
                }
            }
        });
    }

    /**
     * Registers for DBManager's self-destruct updates and starts a daemon timer, so it never keeps
     * the process alive, whose first tick comes after one second and then every second; each tick
     * is posted to the UI thread because tick changes the list and its views.
     */
    public void startMonitoring(FragmentUserConversation f) {
        fragment = f;
        DBManager.INSTANCE().addSelfDestructUpdates(this);
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tick();
                    }
                });
            }
        }, 1000, 1000);
    }

    public void stopMonitoring() {
        // Cancelling stops further ticks; a tick already posted to the UI thread can still run
        // once.
        timer.cancel();
        DBManager.INSTANCE().removeSelfDestructUpdates(this);
    }

    // Each second: deletes the messages whose self-destruct time has come and shows the others' seconds left
    private void tick() {
        boolean counting = false;
        // A copy is iterated because messages is removed from inside the loop; removing from the
        // list being iterated would throw ConcurrentModificationException.
        for (Message m : new ArrayList<Message>(messages)) {
            Integer seconds = m.secondsToSelfDestruct();
            if (seconds != null && seconds == 0) {
                messages.remove(m);
                // The adapter's list is trimmed first, then the fragment deletes the message by id
                // with false as its second argument.
                fragment.deleteMessage(m.id(), false);
            }
            // Any message with a countdown, removed ones included, makes the list redraw so the
            // remaining times move; with no countdown at all nothing redraws.
            counting |= seconds != null;
        }
        if (counting)
            notifyDataSetChanged();
    }

    @Override
    public void onSelfDestructUpdate(MessageID recordId, Date selfDestructDate) {
        // The update may arrive on another thread; the id and date are not used, the whole list is
        // simply redrawn on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }
}
