/*
 * Each row shows one InboxModel: its bitmap or a stock icon, the custom name, the last message,
 * the seen time, an unread counter and a blocked indicator. A set of conversation record ids marks
 * where someone is typing, and those rows show "typing..." in place of the last message. setData
 * and the two typing methods only change state; the caller must call notifyDataSetChanged for the
 * list to redraw.
 */
package com.evronex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evronex.icrypt.R;
import com.evronex.models.Conversation;
import com.evronex.models.InboxModel;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Inbox rows: avatar, conversation name, last message (or a typing notice), time and unread count.
 * getItemId returns the position, which the inbox uses as an index into its list.
 */
public class CustomAdapterInbox extends BaseAdapter {
    private final Context context;
    /**
     * Replaced by setData, not copied, so the caller's list is the one shown.
     */
    private ArrayList<InboxModel> data;
    // Record ids of the conversations where someone is typing.
    private final HashSet<Integer> typingConversations = new HashSet<Integer>();

    public CustomAdapterInbox(Context context, ArrayList<InboxModel> data) {
        this.context = context;
        this.data = data;
    }

    public void setData(ArrayList<InboxModel> data) {
        this.data = data;
    }

    public void addUserTypingConv(String conversationServerId) {
        typingConversations.add(Conversation.getRecordId(conversationServerId));
    }

    public void removeUserTypingConv(String conversationServerId) {
        typingConversations.remove(Conversation.getRecordId(conversationServerId));
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.inbox_item, parent, false);
        }
        InboxModel item = data.get(position);

        ImageView img = (ImageView) view.findViewById(R.id.img_user_profile);
        // Items with their own bitmap show it; others get the platform's stock icon.
        if (item.getImg() != null) {
            img.setImageBitmap(item.getImg());
        } else {
            // A group with no avatar of its own.
            img.setImageResource(android.R.drawable.ic_menu_myplaces);
        }
        ((TextView) view.findViewById(R.id.user_name)).setText(item.getCustomName());
        ((TextView) view.findViewById(R.id.txt_user_status)).setText(
                typingConversations.contains(item.getId()) ? "typing..." : item.getTextMessage());
        ((TextView) view.findViewById(R.id.txt_seen_time)).setText(item.getTxt_seen_time());

        TextView counter = (TextView) view.findViewById(R.id.txt_msg_counter);
        counter.setText(item.getTxt_msg_counter());
        // The counter hides only for exactly "0"; a null or empty counter stays visible.
        counter.setVisibility("0".equals(item.getTxt_msg_counter()) ? View.GONE : View.VISIBLE);
        // The "no" view marks a blocked user and is reset on every bind so recycled rows do not
        // keep it.
        view.findViewById(R.id.no).setVisibility(item.getUserBlocked() ? View.VISIBLE : View.GONE);
        return view;
    }
}
