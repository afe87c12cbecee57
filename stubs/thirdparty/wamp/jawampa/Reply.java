// Stand-in for the Gson-typed jawampa WAMP client API (thirdparty.wamp.jawampa) as GSWAMPClient
// and AndroidAsyncWampConnector call it; hands on to jawampa-core 0.5.0 (ws.wamp.jawampa).
package thirdparty.wamp.jawampa;

import com.google.gson.JsonObject;

public class Reply {

    private final ws.wamp.jawampa.Reply reply;

    Reply(ws.wamp.jawampa.Reply reply) {
        this.reply = reply;
    }

    /** The reply's keyword arguments, or null if it has none. */
    public JsonObject keywordArguments() {
        return JsonBridge.toGson(reply.keywordArguments());
    }
}
