// Stand-in for the Gson-typed jawampa WAMP client API (thirdparty.wamp.jawampa) as GSWAMPClient
// and AndroidAsyncWampConnector call it; hands on to jawampa-core 0.5.0 (ws.wamp.jawampa).
package thirdparty.wamp.jawampa.connection;

/** Transport settings; none are set here, so connectors always get null. */
public interface IWampClientConnectionConfig {
}
