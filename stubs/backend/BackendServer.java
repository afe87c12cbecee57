/*
 * The backend stand-in: one small in-process server for tests and the example app, not the real
 * server. start() opens its WAMP router and its REST endpoints (RestApi) on 127.0.0.1 and free
 * ports (getWampUrl(), getApiUrl()); stop() ends them for good (a server starts once). No
 * statics: a test makes a BackendServer, starts it and points the SDK at both URLs.
 *
 * The state is a JSON tree in memory, read from seed.json (the classpath resource
 * backend/seed.json) when the server is made: "app" (app_id, guid, name, shared_secret),
 * "users" (guid, display_name, avatar_url, secret, identities, follows), "activities", "rooms",
 * "moderation", "installs" (RestApi tells their shapes).
 * Services read and change it and install their procedures on the router in the constructor.
 * One lock guards it all, the router's monitor: WAMP messages are handled inside it; code on
 * other threads takes it with synchronized (server.getRouter()).
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class BackendServer {

    private final WampRouter router = new WampRouter();
    private final RestApi restApi = new RestApi(this);
    private final JsonObject state;
    private final ChatBackend chat;

    public BackendServer() {
        try (Reader seed = new InputStreamReader(BackendServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            state = JsonParser.parseReader(seed).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new Auth(this).install(router);
        chat = new ChatBackend(this);
        chat.install(router);
    }

    public void start() {
        try {
            restApi.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        router.startAndWait();
    }

    public String getWampUrl() {
        return "ws://127.0.0.1:" + router.getPort() + "/";
    }

    public String getApiUrl() {
        return "http://127.0.0.1:" + restApi.getPort() + "/";
    }

    public void stop() {
        restApi.stop();
        try {
            router.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public WampRouter getRouter() {
        return router;
    }

    /** The chat service: its in-process calls act as a user (the other side of a conversation). */
    public ChatBackend getChat() {
        return chat;
    }

    /** The whole state tree; its sections are named in the header. */
    public JsonObject getState() {
        return state;
    }

    /** The user with this guid, or null. */
    public JsonObject getUser(String guid) {
        for (JsonElement user : state.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("guid").getAsString().equals(guid)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    /** What clients see of a user: guid, display_name and avatar_url (one of ours made absolute). */
    public JsonObject publicUser(JsonObject user) {
        JsonObject shown = new JsonObject();
        shown.add("guid", user.get("guid"));
        shown.add("display_name", user.get("display_name"));
        String avatar = user.get("avatar_url").getAsString();
        shown.addProperty("avatar_url", avatar.startsWith("avatars/") ? getApiUrl() + avatar : avatar);
        return shown;
    }

    /** {"key": value}: the shape the SDK's replies nest their resources in. */
    static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }
}
