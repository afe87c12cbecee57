// Stand-in for the Gson-typed jawampa WAMP client API (thirdparty.wamp.jawampa) as GSWAMPClient
// and AndroidAsyncWampConnector call it; hands on to jawampa-core 0.5.0 (ws.wamp.jawampa).
package thirdparty.wamp.jawampa;

import thirdparty.wamp.jawampa.connection.IWampConnectorProvider;

public class WampClientBuilder {

    private final ws.wamp.jawampa.WampClientBuilder builder = new ws.wamp.jawampa.WampClientBuilder();

    /** The transport: the provider's connectors carry the client's messages. */
    public WampClientBuilder withConnectorProvider(IWampConnectorProvider provider) {
        builder.withConnectorProvider(new ConnectorBridge(provider));
        return this;
    }

    public WampClientBuilder withUri(String uri) {
        builder.withUri(uri);
        return this;
    }

    public WampClientBuilder withRealm(String realm) {
        builder.withRealm(realm);
        return this;
    }

    /** Throws IllegalStateException where jawampa-core refuses the settings (e.g. no or bad uri, realm). */
    public WampClient build() {
        try {
            return new WampClient(builder.build());
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
