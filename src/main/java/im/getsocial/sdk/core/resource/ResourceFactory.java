/*
 * Parses everything up front in the constructor. The data value is treated as a list, with a lone
 * object wrapped into a one-element list. Each item is unwrapped to its inner data object and
 * mapped onto T by Gson. Any shape that does not match throws ParsingException, so a caller gets
 * either a full list or an exception.
 */
package im.getsocial.sdk.core.resource;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parses server resources. A reply holds one resource or a list under "data"; each resource is
 * {"&lt;type&gt;": {"data": {fields}}}, with field names in lower case and underscores.
 */
public class ResourceFactory<T> {
    /**
     * One Gson shared by all instances. It maps JSON names such as image_url to Java fields such
     * as imageUrl, and Gson instances are safe to share between threads.
     */
    private static final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    private final List<T> resources = new ArrayList<>();

    public ResourceFactory(Class<T> type, JsonObject json) {
        JsonElement data = json == null ? null : json.get("data");
        // A JSON null under data is treated the same as missing data.
        if (data == null || data.isJsonNull()) {
            throw new ParsingException("No data in resource");
        }
        JsonArray items;
        if (data.isJsonArray()) {
            items = data.getAsJsonArray();
        } else {
            items = new JsonArray();
            items.add(data);
        }
        for (JsonElement item : items) {
            resources.add(parse(type, item));
        }
    }

    private static <T> T parse(Class<T> type, JsonElement item) {
        // Only the first member of the item is read. In {"user": {"data": {...}}} the key "user"
        // only appears in error messages, and the target type always comes from the caller.
        if (!item.isJsonObject() || item.getAsJsonObject().size() == 0) {
            throw new ParsingException("Resource is not an object");
        }
        Map.Entry<String, JsonElement> typed = item.getAsJsonObject().entrySet().iterator().next();
        JsonElement fields = typed.getValue().isJsonObject() ? typed.getValue().getAsJsonObject().get("data") : null;
        if (fields == null || !fields.isJsonObject()) {
            throw new ParsingException("Resource " + typed.getKey() + " has no data");
        }
        return gson.fromJson(fields, type);
    }

    /**
     * Throws ParsingException rather than IndexOutOfBoundsException, so an empty data array shows
     * up as a parse failure.
     */
    public T get(int index) {
        if (index < 0 || index >= resources.size()) {
            throw new ParsingException("No resource at " + index);
        }
        return resources.get(index);
    }

    /**
     * Returns the internal list itself, so changes made to it show up in later get calls.
     */
    public List<T> getAll() {
        return resources;
    }
}
