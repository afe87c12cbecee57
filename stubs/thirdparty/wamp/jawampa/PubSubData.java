// Stand-in for the Gson-typed jawampa WAMP client API (thirdparty.wamp.jawampa) as GSWAMPClient
// and AndroidAsyncWampConnector call it; hands on to jawampa-core 0.5.0 (ws.wamp.jawampa).
package thirdparty.wamp.jawampa;

import com.google.gson.JsonObject;

public class PubSubData {

    private final ws.wamp.jawampa.PubSubData data;

    PubSubData(ws.wamp.jawampa.PubSubData data) {
        this.data = data;
    }

    /** The event's keyword arguments, or null if it has none. */
    public JsonObject keywordArguments() {
        return JsonBridge.toGson(data.keywordArguments());
    }
}
