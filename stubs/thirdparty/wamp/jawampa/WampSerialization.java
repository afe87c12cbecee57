// Stand-in for the Gson-typed jawampa WAMP client API (thirdparty.wamp.jawampa) as GSWAMPClient
// and AndroidAsyncWampConnector call it; hands on to jawampa-core 0.5.0 (ws.wamp.jawampa).
package thirdparty.wamp.jawampa;

public enum WampSerialization {
    /**
     * Only Json here; jawampa also defines MessagePack and Invalid.
     */
    Json(ws.wamp.jawampa.WampSerialization.Json);

    final ws.wamp.jawampa.WampSerialization core;

    WampSerialization(ws.wamp.jawampa.WampSerialization core) {
        this.core = core;
    }

    /** The websocket subprotocol name, e.g. wamp.2.json. */
    @Override
    public String toString() {
        return core.toString();
    }
}
