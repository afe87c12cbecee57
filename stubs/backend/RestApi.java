/*
 * The REST side of the backend stand-in (tests and the example app; not the real server): the
 * endpoints the SDK's operations call, on a JDK HttpServer on 127.0.0.1 and a free port,
 * answering from the backend state under the router's lock. Every request but an avatar needs
 * the seed app's id in X-App-Id; X-User-Guid names the caller. Replies are JSON; a failure is
 * {"error_code","error_msg"} with a 4xx status.
 *
 *   GET  users/<guid>                 the user: {"data":{"user":{"data":{guid, display_name, avatar_url, relationships_summary}}}}
 *   GET  users/<guid>/following       the users they follow: {"data":[{"user":{"data":{...}}}, ...]}
 *   GET  identities/<provider>/<id>   the user with that identity, as users/<guid>
 *   GET  activities/<guid>/likers     the users who like the activity, as following
 *   POST activities/<guid>/comments   {"comment"} from the caller; refused words give 403 content_not_approved
 *   POST installs                     {"referrer", "advertising_id", "limit_ad_tracking"}, kept in "installs"
 *   GET  avatars/<file>               a PNG for each user whose avatar_url is "avatars/<file>"
 *
 * Activities in the state: {guid, author, content, created_at, likes: [user guid],
 * comments: [{guid, author, text, created_at}]}. "moderation.refused_words" lists the words a
 * comment may not hold.
 */
package backend;

import static backend.BackendServer.wrap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

class RestApi implements HttpHandler {

    private static final String TAG = "RestApi";
    private static final Logger LOG = Logger.getLogger(TAG);

    private final BackendServer server;
    private HttpServer http;

    /** A failed request: its status and error code. */
    private static class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    RestApi(BackendServer server) {
        this.server = server;
    }

    void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this);
        http.createContext("/activities/", new ActivityApi(server, this));
        http.start();
    }

    int getPort() {
        return http.getAddress().getPort();
    }

    void stop() {
        http.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            if (path.length == 2 && path[0].equals("avatars")) {
                body = avatar(path[1]);
                type = "image/png";
            } else {
                JsonElement request = exchange.getRequestMethod().equals("POST")
                        ? JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) : null;
                synchronized (server.getRouter()) {
                    JsonObject app = server.getState().getAsJsonObject("app");
                    if (!app.get("app_id").getAsString().equals(exchange.getRequestHeaders().getFirst("X-App-Id"))) {
                        throw new Failure(401, "not_authorized", "unknown app id");
                    }
                    String caller = exchange.getRequestHeaders().getFirst("X-User-Guid");
                    String route = exchange.getRequestMethod() + " " + path[0] + (path.length > 1 ? "/*" : "")
                            + (path.length > 2 ? "/" + (path[0].equals("identities") ? "*" : path[2]) : "") + (path.length > 3 ? "/" : "");
                    JsonObject reply = route(route, path, caller, request == null || !request.isJsonObject() ? new JsonObject() : request.getAsJsonObject());
                    status = exchange.getRequestMethod().equals("POST") ? 201 : 200;
                    body = reply.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Failure e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("error_code", e.code);
            error.addProperty("error_msg", e.getMessage());
            body = error.toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "request failed", e);
            status = 400;
            body = "{\"error_code\":\"bad_request\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JsonObject route(String route, String[] path, String caller, JsonObject request) {
        switch (route) {
            case "GET users/*":
                return wrap("data", userResource(user(arg(path, 1))));
            case "GET users/*/following":
                return wrap("data", users(user(arg(path, 1)).getAsJsonArray("follows")));
            case "GET identities/*/*":
                return wrap("data", userResource(identity(arg(path, 1), arg(path, 2))));
            case "GET activities/*/likers":
                return wrap("data", users(activity(arg(path, 1)).getAsJsonArray("likes")));
            case "POST activities/*/comments":
                return wrap("data", wrap("comment", wrap("data", comment(activity(arg(path, 1)), caller, request))));
            case "POST installs":
                return wrap("data", wrap("install", wrap("data", install(caller, request))));
            default:
                throw new Failure(404, "not_found", "no endpoint " + route);
        }
    }

    private JsonObject comment(JsonObject activity, String caller, JsonObject request) {
        if (caller == null || server.getUser(caller) == null) {
            throw new Failure(401, "not_authorized", "no such user");
        }
        String text = request.has("comment") ? request.get("comment").getAsString().trim() : "";
        if (text.isEmpty()) {
            throw new Failure(400, "bad_request", "empty comment");
        }
        JsonObject moderation = server.getState().getAsJsonObject("moderation");
        for (JsonElement word : moderation.getAsJsonArray("refused_words")) {
            if (text.toLowerCase(Locale.ROOT).contains(word.getAsString().toLowerCase(Locale.ROOT))) {
                throw new Failure(403, "content_not_approved", "the comment was refused");
            }
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("guid", UUID.randomUUID().toString().replace("-", ""));
        comment.addProperty("author", caller);
        comment.addProperty("text", text);
        comment.addProperty("created_at", System.currentTimeMillis() / 1000);
        if (!activity.has("comments")) {
            activity.add("comments", new JsonArray());
        }
        activity.getAsJsonArray("comments").add(comment);
        return comment;
    }

    private JsonObject install(String caller, JsonObject request) {
        JsonObject install = new JsonObject();
        for (String key : new String[]{"referrer", "advertising_id", "limit_ad_tracking"}) {
            if (request.has(key)) {
                install.add(key, request.get(key));
            }
        }
        if (caller != null) {
            install.addProperty("user", caller);
        }
        install.addProperty("created_at", System.currentTimeMillis() / 1000);
        server.getState().getAsJsonArray("installs").add(install);
        return install;
    }

    private JsonObject user(String guid) {
        JsonObject user = server.getUser(guid);
        if (user == null) {
            throw new Failure(404, "not_found", "no user " + guid);
        }
        return user;
    }

    private JsonObject identity(String provider, String id) {
        for (JsonElement user : server.getState().getAsJsonArray("users")) {
            JsonElement known = user.getAsJsonObject().getAsJsonObject("identities").get(provider);
            if (known != null && known.getAsString().equals(id)) {
                return user.getAsJsonObject();
            }
        }
        throw new Failure(404, "not_found", "no user with " + provider + " id " + id);
    }

    private JsonObject activity(String guid) {
        JsonObject activity = ActivityApi.find(server.getState().getAsJsonArray("activities"), guid);
        if (activity != null) {
            return activity;
        }
        throw new Failure(404, "not_found", "no activity " + guid);
    }

    private JsonArray users(JsonArray guids) {
        JsonArray users = new JsonArray();
        for (JsonElement guid : guids) {
            JsonObject user = server.getUser(guid.getAsString());
            if (user != null) {
                users.add(userResource(user));
            }
        }
        return users;
    }

    private JsonObject userResource(JsonObject user) {
        JsonObject shown = server.publicUser(user);
        JsonObject summary = new JsonObject();
        summary.addProperty("number_of_followed", user.getAsJsonArray("follows").size());
        shown.add("relationships_summary", summary);
        return wrap("user", wrap("data", shown));
    }

    /** A square PNG in a colour of its own for each user's avatar. */
    private byte[] avatar(String file) throws IOException {
        synchronized (server.getRouter()) {
            boolean known = false;
            for (JsonElement user : server.getState().getAsJsonArray("users")) {
                known |= ("avatars/" + file).equals(user.getAsJsonObject().get("avatar_url").getAsString());
            }
            if (!known) {
                throw new Failure(404, "not_found", "no avatar " + file);
            }
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((file.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String arg(String[] path, int index) {
        if (index >= path.length) {
            throw new Failure(404, "not_found", "path too short");
        }
        return path[index];
    }
}
