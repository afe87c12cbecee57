/*
 * The chat side of the backend stand-in (tests and the example app; not the real server): the
 * /chat/... procedures and charon.presence that the SDK's ChatManager calls, and the publications
 * on room topics, which it stores and hands on with the sender and the time.
 *
 * Rooms are the state's "rooms": topic ("p:..." private, "g:<name>" public), type (3 private,
 * 1 public), name, members, muted (guids), read (guid -> time of the user's read mark) and
 * messages, oldest first: _id, _type, _content, _sender (a guid) and _time (epoch ms). Typing
 * statuses and presence messages are delivered but not kept. A user's presence is the status set
 * by change_presence (1, online, by default) while the user has a connection, else 0 (offline).
 * A muted room, and a room the user is not a member of, sends that user nothing.
 *
 * call(guid, procedure, kwargs) and publish(guid, topic, kwargs) act in-process as that user:
 * the other side of a conversation in tests and examples.
 */
package backend;

import static backend.BackendServer.wrap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.java_websocket.WebSocket;

public class ChatBackend {

    private static final String INVALID = "wamp.error.invalid_argument";
    private static final int PUBLIC = 1, PRIVATE = 3;

    private final BackendServer server;
    private final Map<String, WampRouter.Procedure> procedures = new LinkedHashMap<>();
    private long lastTime;

    ChatBackend(BackendServer server) {
        this.server = server;
        procedures.put("/chat/discovery", this::discovery);
        procedures.put("/chat/get_history", this::history);
        procedures.put("/chat/update_ts", this::markRead);
        procedures.put("/chat/subscribe", this::subscribe);
        procedures.put("/chat/leave_room", this::leave);
        procedures.put("/chat/room_info", this::roomInfo);
        procedures.put("/chat/mute", (caller, kwargs) -> mute(caller, kwargs, true));
        procedures.put("/chat/unmute", (caller, kwargs) -> mute(caller, kwargs, false));
        procedures.put("/chat/change_presence", this::changePresence);
        procedures.put("charon.presence", this::presence);
    }

    void install(WampRouter router) {
        procedures.forEach(router::provide);
        router.addPublishHook(this::onPublish);
        router.addDeliveryFilter((subscriber, topic) -> {
            JsonObject room = room(topic);
            return room == null || (has(room, "members", subscriber.getUserGuid()) && !has(room, "muted", subscriber.getUserGuid()));
        });
    }

    /** Runs a chat procedure as the user, as that user's client would; returns the reply kwargs. */
    public JsonObject call(String userGuid, String procedure, JsonObject kwargs) {
        synchronized (server.getRouter()) {
            return procedures.get(procedure).call(as(userGuid), kwargs);
        }
    }

    /** Publishes {"_type", "_content"} on a room topic as the user, as that user's client would. */
    public void publish(String userGuid, String topic, JsonObject kwargs) {
        synchronized (server.getRouter()) {
            server.getRouter().publish(topic, onPublish(as(userGuid), topic, kwargs));
        }
    }

    private JsonObject discovery(WampRouter.Session caller, JsonObject kwargs) {
        String me = me(caller);
        JsonArray data = new JsonArray();
        for (JsonElement room : server.getState().getAsJsonArray("rooms")) {
            if (has(room.getAsJsonObject(), "members", me)) {
                data.add(toClient(room.getAsJsonObject(), me));
            }
        }
        return wrap("data", data);
    }

    /** Newest first: the messages older than _offset (epoch ms; none or 0: the newest), at most _limit. */
    private JsonObject history(WampRouter.Session caller, JsonObject kwargs) {
        JsonObject room = readable(caller, kwargs);
        if (room == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error_code", 404);
            error.addProperty("error_msg", "No such room");
            return error;
        }
        String offset = kwargs.has("_offset") && !kwargs.get("_offset").isJsonNull() ? kwargs.get("_offset").getAsString() : "";
        long before = offset.isEmpty() || Long.parseLong(offset) <= 0 ? Long.MAX_VALUE : Long.parseLong(offset);
        int limit = kwargs.has("_limit") ? kwargs.get("_limit").getAsInt() : Integer.MAX_VALUE;
        JsonArray messages = room.getAsJsonArray("messages");
        JsonArray data = new JsonArray();
        for (int i = messages.size() - 1; i >= 0 && data.size() < limit; i--) {
            if (messages.get(i).getAsJsonObject().get("_time").getAsLong() < before) {
                data.add(toClient(messages.get(i).getAsJsonObject()));
            }
        }
        return wrap("data", data);
    }

    private JsonObject markRead(WampRouter.Session caller, JsonObject kwargs) {
        JsonObject room = member(caller, kwargs);
        room.getAsJsonObject("read").addProperty(me(caller), now());
        return status(200);
    }

    /**
     * Adds _uids to the room _topic, made if it is a new public one. For "p:DEFAULT_TOPIC" the room
     * is the private room of exactly those users, made on the first call. The members added, but
     * the caller, are invited through their pri/subscriber/<guid>. Replies {"topic"}.
     */
    private JsonObject subscribe(WampRouter.Session caller, JsonObject kwargs) {
        String me = me(caller);
        String topic = kwargs.get("_topic").getAsString();
        HashSet<String> uids = new HashSet<>();
        for (JsonElement uid : kwargs.getAsJsonArray("_uids")) {
            if (server.getUser(uid.getAsString()) == null) {
                throw new WampRouter.CallError(INVALID, "unknown user " + uid.getAsString());
            }
            uids.add(uid.getAsString());
        }
        JsonObject room = null;
        if (topic.equals("p:DEFAULT_TOPIC")) {
            for (JsonElement each : server.getState().getAsJsonArray("rooms")) {
                JsonObject r = each.getAsJsonObject();
                if (r.get("type").getAsInt() == PRIVATE && uids.equals(guids(r.getAsJsonArray("members")))) {
                    room = r;
                }
            }
            if (room == null) {
                room = newRoom("p:" + UUID.randomUUID().toString().replace("-", ""), PRIVATE, kwargs);
            }
        } else {
            room = room(topic);
            if (room == null && topic.startsWith("g:")) {
                room = newRoom(topic, PUBLIC, kwargs);
            } else if (room == null) {
                throw new WampRouter.CallError(INVALID, "No such room");
            }
        }
        JsonObject invitation = wrap("topic", room.get("topic"));
        for (String uid : uids) {
            if (!has(room, "members", uid)) {
                room.getAsJsonArray("members").add(uid);
                if (!uid.equals(me)) {
                    server.getRouter().callClient("pri/subscriber/" + uid, invitation).exceptionally(e -> null);
                }
            }
        }
        return invitation;
    }

    /** Removes _uids from the room: {"status":200}, or 404 when none of them was a member. */
    private JsonObject leave(WampRouter.Session caller, JsonObject kwargs) {
        me(caller);
        JsonObject room = room(kwargs.get("_topic").getAsString());
        boolean removed = false;
        for (JsonElement uid : kwargs.getAsJsonArray("_uids")) {
            removed |= room != null && room.getAsJsonArray("members").remove(uid);
        }
        return status(removed ? 200 : 404);
    }

    private JsonObject roomInfo(WampRouter.Session caller, JsonObject kwargs) {
        JsonObject room = readable(caller, kwargs);
        if (room == null) {
            throw new WampRouter.CallError(INVALID, "No such room");
        }
        return wrap("data", toClient(room, me(caller)));
    }

    private JsonObject mute(WampRouter.Session caller, JsonObject kwargs, boolean mute) {
        JsonArray muted = member(caller, kwargs).getAsJsonArray("muted");
        muted.remove(new JsonPrimitive(me(caller)));
        if (mute) {
            muted.add(me(caller));
        }
        return status(200);
    }

    private JsonObject changePresence(WampRouter.Session caller, JsonObject kwargs) {
        server.getUser(me(caller)).add("presence", kwargs.get("_status"));
        return status(200);
    }

    /** {guid: status} for each of _uids. */
    private JsonObject presence(WampRouter.Session caller, JsonObject kwargs) {
        me(caller);
        HashSet<String> connected = new HashSet<>();
        for (WebSocket socket : server.getRouter().getConnections()) {
            WampRouter.Session session = socket.getAttachment();
            if (session != null && session.getUserGuid() != null) {
                connected.add(session.getUserGuid());
            }
        }
        JsonObject presences = new JsonObject();
        for (JsonElement uid : kwargs.getAsJsonArray("_uids")) {
            JsonObject user = server.getUser(uid.getAsString());
            int status = user != null && user.has("presence") ? user.get("presence").getAsInt() : 1;
            presences.addProperty(uid.getAsString(), connected.contains(uid.getAsString()) ? status : 0);
        }
        return presences;
    }

    /** A publication on a room topic: only from a member, kept unless a status or presence. */
    private JsonObject onPublish(WampRouter.Session publisher, String topic, JsonObject kwargs) {
        JsonObject room = room(topic);
        if (room == null) {
            return kwargs;
        }
        if (!has(room, "members", me(publisher)) || !kwargs.has("_type")) {
            throw new WampRouter.CallError("wamp.error.not_authorized", "not a chat message of a member");
        }
        JsonObject message = new JsonObject();
        message.addProperty("_id", UUID.randomUUID().toString());
        message.add("_type", kwargs.get("_type"));
        message.add("_content", kwargs.has("_content") ? kwargs.get("_content") : new JsonObject());
        message.addProperty("_sender", publisher.getUserGuid());
        message.addProperty("_time", now());
        String type = message.get("_type").getAsString();
        if (!type.equals("status") && !type.equals("presence")) {
            room.getAsJsonArray("messages").add(message);
        }
        return toClient(message);
    }

    private JsonObject newRoom(String topic, int type, JsonObject kwargs) {
        JsonObject room = new JsonObject();
        room.addProperty("topic", topic);
        room.addProperty("type", type);
        room.addProperty("name", kwargs.has("_name") ? kwargs.get("_name").getAsString() : topic.substring(2));
        room.add("members", new JsonArray());
        room.add("muted", new JsonArray());
        room.add("read", new JsonObject());
        room.add("messages", new JsonArray());
        server.getState().getAsJsonArray("rooms").add(room);
        return room;
    }

    /** A room as a client reads it: its members as users, the caller's unread flag, the last message. */
    private JsonObject toClient(JsonObject room, String me) {
        JsonObject shown = new JsonObject();
        shown.add("topic", room.get("topic"));
        shown.add("type", room.get("type"));
        shown.add("name", room.get("name"));
        JsonArray participants = new JsonArray();
        for (JsonElement guid : room.getAsJsonArray("members")) {
            participants.add(server.publicUser(server.getUser(guid.getAsString())));
        }
        shown.add("participants", participants);
        JsonArray messages = room.getAsJsonArray("messages");
        long read = room.getAsJsonObject("read").has(me) ? room.getAsJsonObject("read").get(me).getAsLong() : 0;
        boolean unread = false;
        for (JsonElement message : messages) {
            JsonObject m = message.getAsJsonObject();
            unread |= !m.get("_sender").getAsString().equals(me) && m.get("_time").getAsLong() > read;
        }
        shown.addProperty("unread", unread);
        if (messages.size() > 0) {
            shown.add("last_message", toClient(messages.get(messages.size() - 1).getAsJsonObject()));
        }
        return shown;
    }

    /** A message as a client reads it: the sender as guid, display_name and avatar_url. */
    private JsonObject toClient(JsonObject message) {
        JsonObject shown = message.deepCopy();
        shown.add("_sender", server.publicUser(server.getUser(message.get("_sender").getAsString())));
        return shown;
    }

    private JsonObject room(String topic) {
        for (JsonElement room : server.getState().getAsJsonArray("rooms")) {
            if (room.getAsJsonObject().get("topic").getAsString().equals(topic)) {
                return room.getAsJsonObject();
            }
        }
        return null;
    }

    /** The room _topic if the caller may read it (public, or a member), else null. */
    private JsonObject readable(WampRouter.Session caller, JsonObject kwargs) {
        JsonObject room = room(kwargs.get("_topic").getAsString());
        return room != null && (room.get("type").getAsInt() == PUBLIC || has(room, "members", me(caller))) ? room : null;
    }

    private JsonObject member(WampRouter.Session caller, JsonObject kwargs) {
        JsonObject room = room(kwargs.get("_topic").getAsString());
        if (room == null || !has(room, "members", me(caller))) {
            throw new WampRouter.CallError(INVALID, "No such room");
        }
        return room;
    }

    private static String me(WampRouter.Session caller) {
        if (caller.getUserGuid() == null) {
            throw new WampRouter.CallError("wamp.error.not_authorized", "auth first");
        }
        return caller.getUserGuid();
    }

    private static WampRouter.Session as(String userGuid) {
        WampRouter.Session session = new WampRouter.Session(0, null);
        session.setUserGuid(userGuid);
        return session;
    }

    private static boolean has(JsonObject room, String list, String guid) {
        return guid != null && room.getAsJsonArray(list).contains(new JsonPrimitive(guid));
    }

    private static HashSet<String> guids(JsonArray array) {
        HashSet<String> guids = new HashSet<>();
        array.forEach(guid -> guids.add(guid.getAsString()));
        return guids;
    }

    private static JsonObject status(int status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        return reply;
    }

    /** Server time in epoch ms, rising with each call so messages keep their order. */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }
}
