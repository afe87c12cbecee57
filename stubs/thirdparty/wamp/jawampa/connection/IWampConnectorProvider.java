// Stand-in for the Gson-typed jawampa WAMP client API (thirdparty.wamp.jawampa) as GSWAMPClient
// and AndroidAsyncWampConnector call it; hands on to jawampa-core 0.5.0 (ws.wamp.jawampa).
package thirdparty.wamp.jawampa.connection;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import thirdparty.wamp.jawampa.WampSerialization;

/** The client's transport; WampClientBuilder adapts it to ws.wamp.jawampa.connection.IWampConnectorProvider. */
public interface IWampConnectorProvider {
    ScheduledExecutorService createScheduler();

    IWampConnector createConnector(URI uri, IWampClientConnectionConfig config, List<WampSerialization> serializations);
}
