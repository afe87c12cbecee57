// Stand-in for the async websocket library's websocket (thirdparty.a.c.aa), as
// AndroidAsyncWampConnector calls it; hands on to org.java_websocket.client.WebSocketClient
// (Java-WebSocket). All callbacks run on the client's read thread.
package thirdparty.a.c;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;

import thirdparty.a.C;
import thirdparty.a.E;
import thirdparty.a.O;
import thirdparty.a.a.a;
import thirdparty.a.a.c;

public class aa implements E {

    final WebSocketClient client;
    private final a_2.b connectCallback;
    private final AtomicBoolean connectReported = new AtomicBoolean();
    private volatile a closedCallback;
    private volatile O.a stringCallback;
    private volatile c dataCallback;

    aa(URI uri, String protocol, a_2.b connectCallback) {
        this.connectCallback = connectCallback;
        client = new WebSocketClient(uri, new Draft_6455(Collections.emptyList(),
                Collections.singletonList(new Protocol(protocol)))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                if (!reportConnect(null)) {
                    close(); // the connect was cancelled meanwhile
                }
            }

            @Override
            public void onMessage(String message) {
                O.a callback = stringCallback;
                if (callback != null) {
                    callback.onStringAvailable(message);
                }
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                c callback = dataCallback;
                if (callback != null) {
                    byte[] data = new byte[bytes.remaining()];
                    bytes.get(data);
                    callback.onDataAvailable(aa.this, new C(data));
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (!reportConnect(new IOException("websocket closed before open: " + code + " " + reason))) {
                    a callback = closedCallback;
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }
            }

            @Override
            public void onError(Exception ex) {
                // Before open this fails the connect; after it, onClose follows.
                reportConnect(ex);
            }
        };
    }

    /** Reports the connect's outcome once; false if it was already reported. */
    private boolean reportConnect(Exception ex) {
        if (!connectReported.compareAndSet(false, true)) {
            return false;
        }
        connectCallback.onCompleted(ex, ex == null ? this : null);
        return true;
    }

    boolean cancel() {
        boolean cancelled = reportConnect(new CancellationException("connect cancelled"));
        if (cancelled) {
            client.close();
        }
        return cancelled;
    }

    /** Close callback. */
    public void a(a callback) {
        closedCallback = callback;
    }

    /** Text frame callback. */
    public void a(O.a callback) {
        stringCallback = callback;
    }

    /** Binary frame callback. */
    public void a(c callback) {
        dataCallback = callback;
    }

    /** Sends a text frame. */
    public void a(String message) {
        client.send(message);
    }

    /** Closes the websocket. */
    public void d() {
        client.close();
    }
}
