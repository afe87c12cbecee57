/*
 * Feeds the chat screen's list with two kinds of row: the room's non-status messages in order as
 * ChatRows, then one ChatStatusRow after them while typing statuses are held. Statuses live in a
 * separate list with at most one per sender, and the status row is cached until that list changes.
 * invalidateStatusMessage prunes expired statuses. A long press on an avatar goes to the listener
 * given at construction, and a tap goes to GetSocial's avatar click handler.
 */
package im.getsocial.sdk.chat;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import im.getsocial.sdk.chat.UI.components.ChatRow;
import im.getsocial.sdk.chat.UI.components.ChatStatusRow;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Rows of the chat screen: a ChatRow per message, mine or theirs, then one ChatStatusRow while
 * someone types.
 */
public class ChatRoomAdapter extends BaseAdapter {
    static final String TAG = ChatRoomAdapter.class.getSimpleName();
    private static final int TYPE_MESSAGE = 0;
    private static final int TYPE_STATUS = 1;

    private final ChatRoomAdapterListener listener;
    private ArrayList<ChatMessage> messages = new ArrayList<>();
    /**
     * Holds at most one typing status per sender.
     */
    private final ArrayList<ChatMessage> statusMessages = new ArrayList<>();
    /**
     * Built for the current typing statuses and dropped whenever they change.
     */
    private ChatStatusRow statusRow;

    public ChatRoomAdapter(ChatRoomAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * A typing status replaces the earlier one of the same sender; other messages are appended.
     */
    public void addMessage(ChatMessage message) {
        if ("status".equals(message.getType())) {
            for (Iterator<ChatMessage> iterator = statusMessages.iterator(); iterator.hasNext(); ) {
                // Status messages must have a sender, and senders are matched by guid.
                if (iterator.next().getSender().getGuid().equals(message.getSender().getGuid())) {
                    iterator.remove();
                }
            }
            statusMessages.add(message);
            // Dropped so that the next getView builds the row again from the new set of statuses.
            statusRow = null;
        } else {
            messages.add(message);
        }
        notifyDataSetChanged();
    }

    /**
     * Drops the typing statuses whose timeout has passed.
     */
    public void invalidateStatusMessage() {
        long now = new Date().getTime();
        for (Iterator<ChatMessage> iterator = statusMessages.iterator(); iterator.hasNext(); ) {
            if (((ChatMessage.StatusContent) iterator.next().getContent()).isExpired(now)) {
                iterator.remove();
                // Unlike addMessage, this does not notify the list itself; getCount drops the
                // status row once the last status is gone.
                statusRow = null;
            }
        }
    }

    public ArrayList<ChatMessage> getMessages() {
        // The live list, not a copy; Chat reads its size and its first message's time.
        return messages;
    }

    public void setMessages(ArrayList<ChatMessage> messages) {
        this.messages = new ArrayList<>();
        for (ChatMessage message : messages) {
            // Statuses passed in here are dropped, not moved into the status list.
            if (!"status".equals(message.getType())) {
                this.messages.add(message);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // For example, 5 messages and 2 typing users give 6 rows: positions 0 to 4 are messages
        // and 5 is the status row.
        return messages.size() + (statusMessages.isEmpty() ? 0 : 1);
    }

    @Override
    public Object getItem(int position) {
        // The status position returns the whole status list, not a single message.
        return position < messages.size() ? messages.get(position) : statusMessages;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, so the list recycles ChatRows only into message positions and never
        // hands a ChatStatusRow to one.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < messages.size() ? TYPE_MESSAGE : TYPE_STATUS;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position >= messages.size()) {
            // The cached row is returned whatever convertView is, so one view object serves the
            // status position until the statuses change.
            if (statusRow == null) {
                statusRow = new ChatStatusRow(parent.getContext());
                for (ChatMessage statusMessage : statusMessages) {
                    statusRow.addStatus(statusMessage);
                }
            }
            return statusRow;
        }
        ChatRow row = convertView instanceof ChatRow ? (ChatRow) convertView : new ChatRow(parent.getContext());
        ChatMessage message = messages.get(position);
        final InternalUser sender = message.getSender();
        boolean mine = message.wasSentByMe();
        row.updateMessageView(mine);
        row.setMessage(message);
        // My own messages get no name, only the time.
        row.setDate(mine ? null : sender.getDisplayName(), message.getTimestamp().getTime());
        // Only other users' messages that have a non-empty avatar URL get an avatar set.
        if (!mine && !TextUtils.isEmpty(sender.getAvatarUrl())) {
            row.setAvatar(sender.getAvatarUrl());
        }
        row.setAvatarClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                GetSocial.getInstance().onUserAvatarClickIntent(sender);
            }
        });
        row.setAvatarLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                listener.avatarLongClicked(sender);
                return true;
            }
        });
        return row;
    }

    public interface ChatRoomAdapterListener {
        void avatarLongClicked(InternalUser user);
    }
}
