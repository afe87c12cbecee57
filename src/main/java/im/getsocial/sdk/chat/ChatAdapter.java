/*
 * Adapts a list of ChatRooms to the chat list's rows. getView fills a recycled or new ChatListRow
 * with the room's name, the other participant's avatar and presence, and the last message's text
 * and time. Rooms and presences are each replaced wholesale through their setters, which call
 * notifyDataSetChanged so the list redraws.
 */
package im.getsocial.sdk.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import im.getsocial.sdk.chat.UI.components.ChatListRow;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Rows of the chat list: one ChatListRow per room with the room's name, its last message and date,
 * the avatar and the other user's presence.
 */
public class ChatAdapter extends BaseAdapter {
    static final String TAG = ChatAdapter.class.getSimpleName();

    private ArrayList<ChatRoom> chatRooms = new ArrayList<>();
    private Map<String, InternalUser.PresenceType> presences = new HashMap<>();

    /**
     * null empties the list.
     */
    public void setChatRooms(ArrayList<ChatRoom> chatRooms) {
        this.chatRooms = chatRooms != null ? chatRooms : new ArrayList<ChatRoom>();
        notifyDataSetChanged();
    }

    /**
     * Presence by user guid; a user missing from the map shows as UNKNOWN.
     */
    public void setPresences(Map<String, InternalUser.PresenceType> presences) {
        this.presences = presences;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return chatRooms.size();
    }

    @Override
    public ChatRoom getItem(int position) {
        return chatRooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow a room across a setChatRooms call.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled view is reused only when it is a ChatListRow; anything else is replaced by
        // a new row.
        ChatListRow row = convertView instanceof ChatListRow ? (ChatListRow) convertView : new ChatListRow(parent.getContext());
        ChatRoom chatRoom = getItem(position);
        final InternalUser other = chatRoom.getOtherParticipant();
        ChatMessage lastMessage = chatRoom.getLastMessage();

        row.setUsername(chatRoom.getName());
        row.setAvatar(other == null ? null : other.getAvatarUrl());
        // A room without a last message shows an empty line, with -1 passed as its date.
        if (lastMessage == null) {
            row.setLastMessage("");
            row.setDate(-1);
        } else {
            // Only a text message shows its text. A status, presence or unknown-type last message
            // leaves the line empty but still sets the time.
            row.setLastMessage(ChatMessage.isTextMessage(lastMessage) ? ((ChatMessage.TextContent) lastMessage.getContent()).getMessage() : "");
            row.setDate(lastMessage.getTimestamp().getTime());
        }
        // With no other participant, for instance a room where only the signed-in user remains,
        // the row gets no avatar, UNKNOWN presence and no avatar click listener.
        InternalUser.PresenceType presence = other == null ? null : presences.get(other.getGuid());
        row.setPresence(presence != null ? presence : InternalUser.PresenceType.UNKNOWN);
        row.setAvatarClickListener(other == null ? null : new View.OnClickListener() {
            public void onClick(View view) {
                GetSocial.getInstance().onUserAvatarClickIntent(other);
            }
        });
        return row;
    }
}
