// Stand-in for the Gson-typed jawampa WAMP client API (thirdparty.wamp.jawampa) as GSWAMPClient
// and AndroidAsyncWampConnector call it; hands on to jawampa-core 0.5.0 (ws.wamp.jawampa).
package thirdparty.wamp.jawampa;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import thirdparty.wamp.jawampa.connection.IPendingWampConnectionListener;
import thirdparty.wamp.jawampa.connection.IWampConnection;
import thirdparty.wamp.jawampa.connection.IWampConnectionListener;
import thirdparty.wamp.jawampa.connection.IWampConnectionPromise;
import thirdparty.wamp.jawampa.connection.IWampConnector;
import thirdparty.wamp.jawampa.connection.IWampConnectorProvider;

/** Makes a Gson-typed connector provider the transport of a jawampa-core client. */
final class ConnectorBridge implements ws.wamp.jawampa.connection.IWampConnectorProvider {

    private final IWampConnectorProvider provider;

    ConnectorBridge(IWampConnectorProvider provider) {
        this.provider = provider;
    }

    @Override
    public ScheduledExecutorService createScheduler() {
        return provider.createScheduler();
    }

    @Override
    public ws.wamp.jawampa.connection.IWampConnector createConnector(URI uri, ws.wamp.jawampa.connection.IWampClientConnectionConfig config,
                                                                     List<ws.wamp.jawampa.WampSerialization> serializations) {
        List<WampSerialization> allowed = new ArrayList<>();
        for (WampSerialization serialization : WampSerialization.values()) {
            if (serializations.contains(serialization.core)) {
                allowed.add(serialization);
            }
        }
        // The core connection config is dropped and the provider always gets null, whereas
        // jawampa's builder hands its own configuration to the connector.
        final IWampConnector connector = provider.createConnector(uri, null, allowed);
        return (scheduler, pendingListener, listener) -> connector.connect(scheduler, new IPendingWampConnectionListener() {
            @Override
            public void connectSucceeded(IWampConnection connection) {
                pendingListener.connectSucceeded(toCore(connection));
            }

            @Override
            public void connectFailed(Throwable cause) {
                pendingListener.connectFailed(cause);
            }
        }, new IWampConnectionListener() {
            @Override
            public void transportClosed() {
                listener.transportClosed();
            }

            @Override
            public void transportError(Throwable cause) {
                listener.transportError(cause);
            }

            @Override
            public void messageReceived(WampMessages.WampMessage message) {
                listener.messageReceived(message.message);
            }
        })::cancelConnect;
    }

    private static ws.wamp.jawampa.connection.IWampConnection toCore(final IWampConnection connection) {
        return new ws.wamp.jawampa.connection.IWampConnection() {
            @Override
            public ws.wamp.jawampa.WampSerialization serialization() {
                return connection.serialization().core;
            }

            @Override
            public boolean isSingleWriteOnly() {
                return connection.isSingleWriteOnly();
            }

            @Override
            public void sendMessage(ws.wamp.jawampa.WampMessages.WampMessage message,
                                    ws.wamp.jawampa.connection.IWampConnectionPromise<Void> promise) {
                connection.sendMessage(new WampMessages.WampMessage(message), toOurs(promise));
            }

            @Override
            public void close(boolean sendRemoteGoodbye, ws.wamp.jawampa.connection.IWampConnectionPromise<Void> promise) {
                connection.close(sendRemoteGoodbye, toOurs(promise));
            }
        };
    }

    private static IWampConnectionPromise<Void> toOurs(final ws.wamp.jawampa.connection.IWampConnectionPromise<Void> promise) {
        return new IWampConnectionPromise<Void>() {
            @Override
            public void fulfill(Void value) {
                promise.fulfill(value);
            }

            @Override
            public void reject(Throwable error) {
                promise.reject(error);
            }
        };
    }
}
