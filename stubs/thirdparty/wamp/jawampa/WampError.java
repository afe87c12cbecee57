// Stand-in for the Gson-typed jawampa WAMP client API (thirdparty.wamp.jawampa) as GSWAMPClient
// and AndroidAsyncWampConnector call it; hands on to jawampa-core 0.5.0 (ws.wamp.jawampa).
package thirdparty.wamp.jawampa;

/** A WAMP message that cannot be read or written (from ws.wamp.jawampa.WampError). */
public class WampError extends Exception {

    public WampError(String message) {
        super(message);
    }
}
