/*
 * Models one room and builds it from server JSON. fromJson reads the participants, picks
 * PrivateChatRoom for type 3 or PublicChatRoom otherwise, then sets the shared fields on it. The
 * room keeps its own message list and a lastMessage pointer. addMessage, addMessages and
 * setMessages all keep that pointer on the newest message that is not a typing status, and
 * invalidateStatusMessage removes expired statuses from the list. Which members count as "other"
 * is worked out against the Session's current user on every call.
 */
package im.getsocial.sdk.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A chat room: its topic, members, type (1 public, 3 private), unread flag and the messages the
 * client holds. The last message is the newest one that is not a typing status.
 */
public class ChatRoom {
    private List<InternalUser> participants;
    private String name;
    private String topic;
    private String avatarUrl;
    private int type;
    private boolean unread;
    private ChatMessage lastMessage;
    private ArrayList<ChatMessage> messages = new ArrayList<>();

    protected ChatRoom(List<InternalUser> participants, String topic) {
        // Copies the list, so later changes to the caller's list and to the room's own list do not
        // reach each other.
        this.participants = new ArrayList<>(participants);
        this.topic = topic;
    }

    ChatRoom(ArrayList<InternalUser> participants, String name, String topic, String avatarUrl, int type) {
        this(participants, topic);
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.type = type;
    }

    /**
     * Reads a room as the server sends it: {"topic", "type", "name", "avatar_url", "unread",
     * "participants": [{"guid", "display_name", "avatar_url"}], "last_message": message}. A private
     * room is named after the other participant.
     */
    static ChatRoom fromJson(JsonObject json) {
        ArrayList<InternalUser> participants = new ArrayList<>();
        // participants, topic and type must be present in the JSON; name falls back to "" and
        // avatar_url to null.
        for (JsonElement element : json.getAsJsonArray("participants")) {
            JsonObject user = element.getAsJsonObject();
            participants.add(new InternalUser(user.get("guid").getAsString(), GsonHelper.asString(user.get("display_name"), ""),
                    GsonHelper.asString(user.get("avatar_url"), null), null));
        }
        String topic = json.get("topic").getAsString();
        String name = GsonHelper.asString(json.get("name"), "");
        int type = json.get("type").getAsInt();

        // Whatever the subclass constructors set, type, name and avatarUrl are then overwritten
        // here from the JSON.
        ChatRoom room = type == 3 ? new PrivateChatRoom(participants, topic) : new PublicChatRoom(participants, name, topic);
        room.type = type;
        room.name = name;
        room.avatarUrl = GsonHelper.asString(json.get("avatar_url"), null);
        // A private room's name becomes the other participant's display name; if the signed-in
        // user is the only member, the JSON name stays.
        if (type == 3 && room.getOtherParticipant() != null) {
            room.name = room.getOtherParticipant().getDisplayName();
        }
        room.unread = json.has("unread") && json.get("unread").getAsBoolean();
        if (json.has("last_message") && json.get("last_message").isJsonObject()) {
            // This sets only the pointer, and the message list stays empty. A last_message without
            // _type parses to null and leaves lastMessage null.
            room.lastMessage = ChatMessage.fromJson(json.getAsJsonObject("last_message"));
        }
        return room;
    }

    public String getTopic() {
        return topic;
    }

    void setTopic(String topic) {
        this.topic = topic;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * The members other than the signed-in user.
     */
    public List<InternalUser> getOtherParticipants() {
        Session.Entity me = Session.getInstance().get(Session.Entity.Type.USER);
        List<InternalUser> others = new ArrayList<>();
        for (InternalUser participant : participants) {
            // With no user in session, every member counts as "other".
            if (me == null || !participant.getGuid().equals(me.getGuid())) {
                others.add(participant);
            }
        }
        return others;
    }

    public InternalUser getOtherParticipant() {
        List<InternalUser> others = getOtherParticipants();
        // The first other member in list order, or null when there is none.
        return others.isEmpty() ? null : others.get(0);
    }

    /**
     * Returns false when a member with that guid is already in the room.
     */
    boolean addParticipant(InternalUser user) {
        for (InternalUser participant : participants) {
            if (participant.getGuid().equals(user.getGuid())) {
                return false;
            }
        }
        // Returns ArrayList.add's result, which is always true, so false comes only from the
        // duplicate check above.
        return participants.add(user);
    }

    void removeParticipant(InternalUser user) {
        for (Iterator<InternalUser> iterator = participants.iterator(); iterator.hasNext(); ) {
            // Removes every entry with that guid, not only the first one.
            if (iterator.next().getGuid().equals(user.getGuid())) {
                iterator.remove();
            }
        }
    }

    boolean isUnread() {
        return unread;
    }

    void setUnread(boolean unread) {
        this.unread = unread;
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    void addMessage(ChatMessage message) {
        messages.add(message);
        // A typing status is kept in the list but never becomes the last message.
        if (!"status".equals(message.getType())) {
            lastMessage = message;
        }
    }

    /**
     * Earlier messages, in time order, go before the ones held.
     */
    public void addMessages(ArrayList<ChatMessage> earlierMessages) {
        // The earlier messages go in at the front, in the order given. A last message already set
        // is kept, and one is looked for only when none was set.
        messages.addAll(0, earlierMessages);
        if (lastMessage == null) {
            setLastMessage();
        }
    }

    public void setMessages(ArrayList<ChatMessage> messages) {
        // Copies the list, then recomputes the last message; if every message is a status, the
        // previous last message stays because setLastMessage then changes nothing.
        this.messages = new ArrayList<>(messages);
        setLastMessage();
    }

    /**
     * Drops the typing statuses whose timeout has passed.
     */
    public void invalidateStatusMessage() {
        long now = new Date().getTime();
        for (Iterator<ChatMessage> iterator = messages.iterator(); iterator.hasNext(); ) {
            ChatMessage message = iterator.next();
            if ("status".equals(message.getType())) {
                // The last message never points at a status, so removing expired statuses needs no
                // update of it.
                if (((ChatMessage.StatusContent) message.getContent()).isExpired(now)) {
                    iterator.remove();
                }
            }
        }
    }

    private void setLastMessage() {
        // Scans from the newest end; when no message other than statuses exists, lastMessage is
        // left unchanged rather than cleared.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (!"status".equals(messages.get(i).getType())) {
                lastMessage = messages.get(i);
                return;
            }
        }
    }
}
