/*
 * Part of the backend stand-in (tests and the example app; not the real server): the REST
 * endpoints that read activities and their comments and that like them, answering from the
 * backend state under the router's lock. RestApi hands the requests under activities/ here
 * first; what this does not serve goes back to it.
 *
 *   GET  activities/<guid>            the activity: {"data":{"activity":{"data":{guid, text, owner,
 *                                     likes_summary, comments_summary}}}}
 *   GET  activities/<guid>/comments   its comments, oldest first, as activities: {"data":[...]}
 *   POST activities/<guid>/likes      {"like": true|false} from the caller (X-User-Guid); the
 *                                     reply is the activity as GET gives it
 *
 * A comment is an activity too: it is found inside its activity's "comments" and gets "likes"
 * of its own when first liked. An owner ("author") that is the app's guid is {"game":{"data":
 * {guid, display_name}}}, a user is {"user":{"data":...}} as RestApi shows users.
 */
package backend;

import static backend.BackendServer.wrap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

class ActivityApi implements HttpHandler {

    private final BackendServer server;
    private final HttpHandler next;

    ActivityApi(BackendServer server, HttpHandler next) {
        this.server = server;
        this.next = next;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String route = exchange.getRequestMethod() + (path.length > 2 ? " " + path[2] : "");
        if (path.length < 2 || path.length > 3 || !(route.equals("GET") || route.equals("GET comments") || route.equals("POST likes"))) {
            next.handle(exchange);
            return;
        }
        JsonElement request = route.startsWith("POST")
                ? JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) : null;
        int status = 200;
        JsonObject reply;
        synchronized (server.getRouter()) {
            String caller = exchange.getRequestHeaders().getFirst("X-User-Guid");
            JsonObject activity = find(server.getState().getAsJsonArray("activities"), path[1]);
            if (!server.getState().getAsJsonObject("app").get("app_id").getAsString().equals(exchange.getRequestHeaders().getFirst("X-App-Id"))) {
                status = 401;
                reply = error("not_authorized", "unknown app id");
            } else if (activity == null) {
                status = 404;
                reply = error("not_found", "no activity " + path[1]);
            } else if (route.equals("GET comments")) {
                JsonArray comments = new JsonArray();
                for (JsonElement comment : list(activity, "comments")) {
                    comments.add(resource(comment.getAsJsonObject(), caller));
                }
                reply = wrap("data", comments);
            } else if (route.equals("GET")) {
                reply = wrap("data", resource(activity, caller));
            } else if (caller == null || server.getUser(caller) == null) {
                status = 401;
                reply = error("not_authorized", "no such user");
            } else {
                if (!activity.has("likes")) {
                    activity.add("likes", new JsonArray());
                }
                JsonArray likes = activity.getAsJsonArray("likes");
                likes.remove(new JsonPrimitive(caller));
                if (request.getAsJsonObject().get("like").getAsBoolean()) {
                    likes.add(caller);
                }
                reply = wrap("data", resource(activity, caller));
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The activity or comment with this guid, at any depth, or null. */
    static JsonObject find(JsonArray activities, String guid) {
        for (JsonElement element : activities) {
            JsonObject activity = element.getAsJsonObject();
            JsonObject found = activity.get("guid").getAsString().equals(guid) ? activity : find(list(activity, "comments"), guid);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private JsonObject resource(JsonObject activity, String caller) {
        JsonObject data = new JsonObject();
        data.add("guid", activity.get("guid"));
        data.add("text", activity.has("content") ? activity.get("content") : activity.get("text"));
        if (activity.has("image_url")) {
            data.add("image_url", activity.get("image_url"));
        }
        data.add("owner", owner(activity.get("author").getAsString()));
        JsonObject likes = new JsonObject();
        likes.addProperty("number_of_likes", list(activity, "likes").size());
        likes.addProperty("is_liked_by_me", caller != null && list(activity, "likes").contains(new JsonPrimitive(caller)));
        data.add("likes_summary", likes);
        JsonObject comments = new JsonObject();
        comments.addProperty("number_of_comments", list(activity, "comments").size());
        data.add("comments_summary", comments);
        return wrap("activity", wrap("data", data));
    }

    private JsonObject owner(String guid) {
        JsonObject app = server.getState().getAsJsonObject("app");
        if (app.get("guid").getAsString().equals(guid)) {
            JsonObject game = new JsonObject();
            game.add("guid", app.get("guid"));
            game.add("display_name", app.get("name"));
            return wrap("game", wrap("data", game));
        }
        JsonObject user = server.getUser(guid);
        return user == null ? new JsonObject() : wrap("user", wrap("data", server.publicUser(user)));
    }

    private static JsonArray list(JsonObject activity, String key) {
        return activity.has(key) ? activity.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonObject error(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        error.addProperty("error_msg", message);
        return error;
    }
}
