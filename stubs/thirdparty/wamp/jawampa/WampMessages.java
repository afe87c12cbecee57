// Stand-in for the Gson-typed jawampa WAMP client API (thirdparty.wamp.jawampa) as GSWAMPClient
// and AndroidAsyncWampConnector call it; hands on to jawampa-core 0.5.0 (ws.wamp.jawampa).
package thirdparty.wamp.jawampa;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

public final class WampMessages {

    private WampMessages() {
    }

    /** One WAMP message; wraps a ws.wamp.jawampa.WampMessages.WampMessage. */
    public static class WampMessage {

        final ws.wamp.jawampa.WampMessages.WampMessage message;

        WampMessage(ws.wamp.jawampa.WampMessages.WampMessage message) {
            this.message = message;
        }

        public static WampMessage fromObjectArray(JsonArray array) throws WampError {
            try {
                return new WampMessage(ws.wamp.jawampa.WampMessages.WampMessage.fromObjectArray(JsonBridge.<ArrayNode>toJackson(array)));
            } catch (ws.wamp.jawampa.WampError e) {
                throw new WampError(e.getMessage());
            }
        }

        public JsonElement toObjectArray(Gson gson) throws WampError {
            try {
                return gson.fromJson(JsonBridge.write(message.toObjectArray(JsonBridge.MAPPER)), JsonArray.class);
            } catch (ws.wamp.jawampa.WampError e) {
                throw new WampError(e.getMessage());
            }
        }
    }
}
