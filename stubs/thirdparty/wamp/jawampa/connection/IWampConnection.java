// Stand-in for the Gson-typed jawampa WAMP client API (thirdparty.wamp.jawampa) as GSWAMPClient
// and AndroidAsyncWampConnector call it; hands on to jawampa-core 0.5.0 (ws.wamp.jawampa).
package thirdparty.wamp.jawampa.connection;

import thirdparty.wamp.jawampa.WampMessages;
import thirdparty.wamp.jawampa.WampSerialization;

public interface IWampConnection {
    WampSerialization serialization();

    boolean isSingleWriteOnly();

    void sendMessage(WampMessages.WampMessage message, IWampConnectionPromise<Void> promise);

    void close(boolean sendRemoteGoodbye, IWampConnectionPromise<Void> promise);
}
