// Stand-in for the Gson-typed jawampa WAMP client API (thirdparty.wamp.jawampa) as GSWAMPClient
// and AndroidAsyncWampConnector call it; hands on to jawampa-core 0.5.0 (ws.wamp.jawampa).
package thirdparty.wamp.jawampa;

/** Same-named constants of ws.wamp.jawampa.PublishFlags. */
public enum PublishFlags {
    DontExcludeMe
}
