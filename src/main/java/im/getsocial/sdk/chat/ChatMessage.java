/*
 * Holds one chat message and parses it from the server's JSON. fromJson reads the id, sender, time
 * and type tag, then builds a content object that matches the type, keeping the raw JSON object
 * for unknown types. ChatRoom and the adapters tell messages apart by the type string: "status"
 * messages are typing notices that expire and never become a room's last message. wasSentByMe
 * compares the sender's guid with the Session's user at call time, so its answer follows the
 * current session user.
 */
package im.getsocial.sdk.chat;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.Date;

/**
 * A message of a room: "text", "status" (typing) or "presence", or a type this SDK does not know.
 */
public class ChatMessage {
    private static final String TYPE_TEXT = "text";
    private static final String TYPE_STATUS = "status";
    private static final String TYPE_PRESENCE = "presence";

    private final String id;
    private final Date timestamp;
    private final InternalUser sender;
    /**
     * Type and content are filled in after construction, by fromJson or the setters; a message
     * made only with the constructor has both null.
     */
    private String type;
    private Object content;
    private boolean system;

    public ChatMessage(String id, Date timestamp, InternalUser sender) {
        this.id = id;
        this.timestamp = timestamp;
        this.sender = sender;
    }

    /**
     * Reads a message as the server delivers it: {"_id", "_type", "_content", "_sender": {"guid",
     * "display_name", "avatar_url"}, "_time" (epoch milliseconds), "_system"}. Returns null for a
     * publication that carries no type.
     */
    static ChatMessage fromJson(JsonObject json) {
        if (json == null || !json.has("_type")) {
            return null;
        }
        // A missing or non-object _sender gives a null sender; a sender object must carry a guid,
        // while a missing display name becomes "" and a missing avatar null.
        JsonObject senderJson = json.has("_sender") && json.get("_sender").isJsonObject() ? json.getAsJsonObject("_sender") : null;
        InternalUser sender = senderJson == null ? null : new InternalUser(senderJson.get("guid").getAsString(),
                GsonHelper.asString(senderJson.get("display_name"), ""), GsonHelper.asString(senderJson.get("avatar_url"), null), null);
        // Without _time the message is stamped with the device's current time.
        long time = json.has("_time") ? json.get("_time").getAsLong() : new Date().getTime();

        ChatMessage message = new ChatMessage(GsonHelper.asString(json.get("_id"), ""), new Date(time), sender);
        message.type = json.get("_type").getAsString();
        message.system = json.has("_system") && json.get("_system").getAsBoolean();

        // A missing or non-object _content becomes an empty object. A text message then reads as
        // "", while the status and presence branches need their own fields to be present.
        JsonObject content = json.has("_content") && json.get("_content").isJsonObject() ? json.getAsJsonObject("_content") : new JsonObject();
        switch (message.type) {
            case TYPE_TEXT:
                message.content = new TextContent(GsonHelper.asString(content.get("text"), ""));
                break;
            case TYPE_STATUS:
                StatusContent status = new StatusContent(content.get("status").getAsInt(), content.get("timeout").getAsInt());
                // The expiry clock starts at the message's _time, not at parse time. For example,
                // _time 1,000,000 with timeout 5 expires after 1,005,000, however late the message
                // arrived.
                status.timestamp = time;
                message.content = status;
                break;
            case TYPE_PRESENCE:
                PresenceContent presence = new PresenceContent();
                presence.setStatus(content.get("status").getAsInt());
                presence.setExtra(GsonHelper.asString(content.get("extra"), null));
                message.content = presence;
                break;
            default:
                // Unknown types keep the content JsonObject itself, which getContent hands back as
                // is.
                message.content = content;
                break;
        }
        return message;
    }

    static boolean isTextMessage(ChatMessage message) {
        // The content class is checked as well, so a text-typed message whose content was replaced
        // through setContent with something else does not count as text.
        return TYPE_TEXT.equals(message.getType()) && message.getContent() instanceof TextContent;
    }

    public static boolean isSupportedMessage(ChatMessage message) {
        // An unknown type, whose content is raw JSON, is not supported.
        return TYPE_TEXT.equals(message.getType()) || TYPE_STATUS.equals(message.getType()) || TYPE_PRESENCE.equals(message.getType());
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * A TextContent, StatusContent or PresenceContent as the type says; the raw JSON for other types.
     */
    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public InternalUser getSender() {
        return sender;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isSystem() {
        return system;
    }

    /**
     * True when the sender is the signed-in user.
     */
    public boolean wasSentByMe() {
        Session.Entity me = Session.getInstance().get(Session.Entity.Type.USER);
        // False when the message has no sender or no user is in session.
        return sender != null && me != null && sender.getGuid().equals(me.getGuid());
    }

    public static class TextContent {
        private String message;

        public TextContent(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        void setMessage(String message) {
            this.message = message;
        }
    }

    /**
     * A typing status, valid for timeout seconds from its timestamp (epoch milliseconds).
     */
    public static class StatusContent {
        private final int status;
        private final int timeout;
        /**
         * Defaults to the time of construction; fromJson overwrites it with the message's own
         * time.
         */
        private long timestamp = new Date().getTime();

        StatusContent(int status, int timeout) {
            this.status = status;
            this.timeout = timeout;
        }

        int getStatus() {
            return status;
        }

        public int getTimeout() {
            return timeout;
        }

        public long getTimestamp() {
            return timestamp;
        }

        /**
         * True once timeout seconds have passed since the timestamp.
         */
        boolean isExpired(long now) {
            // Strictly after: with timestamp 1,000,000 and timeout 5, a now of 1,005,000 is still
            // live and 1,005,001 is expired. The 1000L keeps the product in long.
            return now > timestamp + timeout * 1000L;
        }
    }

    /**
     * Content of a presence message: an int status and an optional extra string, filled only by
     * code in this package.
     */
    public static class PresenceContent {
        private int status;
        private String extra;

        PresenceContent() {
        }

        void setStatus(int status) {
            this.status = status;
        }

        void setExtra(String extra) {
            this.extra = extra;
        }

        public int getStatus() {
            return status;
        }

        String getExtra() {
            return extra;
        }
    }
}
