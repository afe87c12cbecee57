// Stand-in for the Gson-typed jawampa WAMP client API (thirdparty.wamp.jawampa) as GSWAMPClient
// and AndroidAsyncWampConnector call it; hands on to jawampa-core 0.5.0 (ws.wamp.jawampa).
package thirdparty.wamp.jawampa;

import com.google.gson.JsonObject;

/** An invocation of a registered procedure; WampClient.registerProcedure has already answered it. */
public class Request {

    /**
     * Has no reply or replyError, unlike jawampa's Request.
     */
    private final ws.wamp.jawampa.Request request;

    Request(ws.wamp.jawampa.Request request) {
        this.request = request;
    }

    /** The invocation's keyword arguments, or null if it has none. */
    public JsonObject keywordArguments() {
        return JsonBridge.toGson(request.keywordArguments());
    }
}
