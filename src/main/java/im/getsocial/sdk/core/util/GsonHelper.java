package im.getsocial.sdk.core.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class GsonHelper {
    private static final Gson gson = new Gson();

    private GsonHelper() {
    }

    public static Gson getGson() {
        return gson;
    }

    /**
     * Throws JsonParseException (unchecked) for text that is not JSON.
     */
    public static JsonElement parse(String json) {
        return JsonParser.parseString(json);
    }

    public static boolean isNull(JsonObject object) {
        return object == null || object.isJsonNull();
    }

    /**
     * Adds the property only when the value is not null.
     */
    public static void putOptProperty(JsonObject object, String key, String value) {
        if (value != null) {
            object.addProperty(key, value);
        }
    }

    public static String asString(JsonElement element, String defaultValue) {
        if (element == null || element.isJsonNull()) {
            return defaultValue;
        }
        return element.getAsString();
    }
}
