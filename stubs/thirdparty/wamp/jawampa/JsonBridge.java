// Stand-in for the Gson-typed jawampa WAMP client API (thirdparty.wamp.jawampa) as GSWAMPClient
// and AndroidAsyncWampConnector call it; hands on to jawampa-core 0.5.0 (ws.wamp.jawampa).
package thirdparty.wamp.jawampa;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

/** Gson <-> Jackson at the edge, through JSON text. */
final class JsonBridge {

    static final ObjectMapper MAPPER = ws.wamp.jawampa.WampSerialization.Json.getObjectMapper();

    private JsonBridge() {
    }

    static String write(JsonNode node) {
        try {
            return MAPPER.writeValueAsString(node);
        } catch (IOException e) {
            throw new JsonParseException(e);
        }
    }

    static <T extends JsonNode> T toJackson(JsonElement element) {
        if (element == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            T node = (T) MAPPER.readTree(element.toString());
            return node;
        } catch (IOException e) {
            throw new JsonParseException(e);
        }
    }

    static JsonObject toGson(JsonNode object) {
        return object == null || !object.isObject() ? null : JsonParser.parseString(write(object)).getAsJsonObject();
    }
}
