/*
 * The "auth" procedure of the backend stand-in (tests and the example app; not the real server).
 * kwargs: _type, optional _guid, _secret, _attribs. _secret is
 * "sha1(appId:userSecret:sharedSecret):appId:userSecret"; the app id must be the seed app's and
 * the hash must match with its shared secret. With the guid of a known user the user secret must
 * equal the one stored for that user. Without _guid, or with one the backend does not know, a new
 * user is made, keeping the user secret as the client keeps it: one with a '-' is stored as the
 * sha1 of itself without dashes. The session is then bound to the user, and the reply gives
 * response.data.game.data.game.data and response.data.user.data.user.data (with the user's
 * relationships_summary).
 */
package backend;

import static backend.BackendServer.wrap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

class Auth {

    private static final String NOT_AUTHORIZED = "wamp.error.not_authorized";

    private final BackendServer server;

    Auth(BackendServer server) {
        this.server = server;
    }

    void install(WampRouter router) {
        router.provide("auth", this::auth);
    }

    private JsonObject auth(WampRouter.Session session, JsonObject kwargs) {
        JsonObject app = server.getState().getAsJsonObject("app");
        String[] secret = kwargs.has("_secret") ? kwargs.get("_secret").getAsString().split(":") : new String[0];
        if (secret.length != 3 || !secret[1].equals(app.get("app_id").getAsString())) {
            throw new WampRouter.CallError(NOT_AUTHORIZED, "unknown app id");
        }
        if (!secret[0].equals(sha1(secret[1] + ":" + secret[2] + ":" + app.get("shared_secret").getAsString()))) {
            throw new WampRouter.CallError(NOT_AUTHORIZED, "bad secret");
        }
        JsonObject user = kwargs.has("_guid") ? server.getUser(kwargs.get("_guid").getAsString()) : null;
        if (user == null) {
            user = newUser(secret[2].contains("-") ? sha1(secret[2].replace("-", "")) : secret[2]);
        } else if (!secret[2].equals(user.get("secret").getAsString())) {
            throw new WampRouter.CallError(NOT_AUTHORIZED, "wrong user secret");
        }
        session.setUserGuid(user.get("guid").getAsString());

        JsonObject game = new JsonObject();
        game.add("guid", app.get("guid"));
        game.add("name", app.get("name"));
        JsonObject data = new JsonObject();
        data.add("game", wrap("data", wrap("game", wrap("data", game))));
        JsonObject shown = server.publicUser(user);
        JsonObject summary = new JsonObject();
        summary.addProperty("number_of_followed", user.getAsJsonArray("follows").size());
        shown.add("relationships_summary", summary);
        data.add("user", wrap("data", wrap("user", wrap("data", shown))));
        return wrap("response", wrap("data", data));
    }

    private JsonObject newUser(String secret) {
        String guid = UUID.randomUUID().toString().replace("-", "");
        JsonObject user = new JsonObject();
        user.addProperty("guid", guid);
        user.addProperty("display_name", "Guest " + guid.substring(0, 4));
        user.addProperty("avatar_url", "");
        user.addProperty("secret", secret);
        user.add("identities", new JsonObject());
        user.add("follows", new JsonArray());
        server.getState().getAsJsonArray("users").add(user);
        return user;
    }

    /** Lowercase hex of the SHA-1 of the UTF-8 bytes. */
    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
