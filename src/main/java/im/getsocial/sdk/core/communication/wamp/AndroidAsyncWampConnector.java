/*
 * Adapts the AndroidAsync websocket client to the jawampa connector interfaces so the WAMP client
 * can run over it with JSON serialization. createConnector captures the target URI and returns a
 * connector whose connect call opens the websocket and returns a handle that can cancel the
 * pending attempt. When the handshake completes, text and binary frames are parsed as JSON arrays
 * into WAMP messages and passed to the connection listener, and parse failures are reported as
 * transport errors. Only after these callbacks are installed is the listener given a connection
 * object that serializes outgoing messages with Gson and writes them as text.
 */
package im.getsocial.sdk.core.communication.wamp;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;

import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import thirdparty.wamp.jawampa.WampError;
import thirdparty.wamp.jawampa.WampMessages;
import thirdparty.wamp.jawampa.WampSerialization;
import thirdparty.wamp.jawampa.connection.IPendingWampConnection;
import thirdparty.wamp.jawampa.connection.IPendingWampConnectionListener;
import thirdparty.wamp.jawampa.connection.IWampClientConnectionConfig;
import thirdparty.wamp.jawampa.connection.IWampConnection;
import thirdparty.wamp.jawampa.connection.IWampConnectionListener;
import thirdparty.wamp.jawampa.connection.IWampConnectionPromise;
import thirdparty.wamp.jawampa.connection.IWampConnector;
import thirdparty.wamp.jawampa.connection.IWampConnectorProvider;

/**
 * Only JSON is offered and reported, whatever the allowedSerializations list passed to
 * createConnector contains.
 */
public class AndroidAsyncWampConnector implements IWampConnectorProvider {

    static final String TAG = AndroidAsyncWampConnector.class.getSimpleName();

    private static final boolean DEBUG_CONNECTION_LOG = false;
    private static final boolean DEBUG_CONNECTION_LOG_INTERNAL = false;

    @Override
    public ScheduledExecutorService createScheduler() {
        // A single-threaded scheduled pool, so scheduled tasks run one at a time in submission
        // order.
        return Executors.newScheduledThreadPool(1);
    }

    @Override
    public IWampConnector createConnector(final URI uri, final IWampClientConnectionConfig config, final List<WampSerialization> allowedSerializations) {
        return new IWampConnector() {
            @Override
            public IPendingWampConnection connect(ScheduledExecutorService scheduler,
                                                  final IPendingWampConnectionListener connectListener,
                                                  final IWampConnectionListener connectionListener) {

                // The websocket client expects http(s) schemes instead of ws(s)
                final Future<WebSocket> future = AsyncHttpClient
                        .getDefaultInstance()
                        .websocket(
                                new AsyncHttpGet(uri.toString()
                                        .replace("ws://", "http://")
                                        .replace("wss://", "https://")),
                                WampSerialization.Json.toString(),
                                new AsyncHttpClient.WebSocketConnectCallback() {
                                    @Override
                                    public void onCompleted(Exception e, final WebSocket webSocket) {
                                        // A failed handshake is logged and reported through
                                        // connectFailed, and no callbacks or connection object are
                                        // created.
                                        if (e != null) {
                                            Log.e(TAG, e.getMessage());
                                            connectListener.connectFailed(e);
                                            return;
                                        }
                                        // Any close, with or without an exception, is reported the
                                        // same way through transportClosed.
                                        webSocket.setClosedCallback(new CompletedCallback() {
                                            @Override
                                            public void onCompleted(Exception ex) {
                                                connectionListener.transportClosed();
                                            }
                                        });
                                        webSocket.setStringCallback(new WebSocket.StringCallback() {
                                            @Override
                                            public void onStringAvailable(String message) {
                                                try {
                                                    // Each text frame must hold one JSON array that maps
                                                    // to a WAMP message; malformed JSON, a non-array
                                                    // value or an unknown message type goes to
                                                    // transportError instead of messageReceived.
                                                    WampMessages.WampMessage msg = WampMessages.WampMessage.fromObjectArray(
                                                            GsonHelper.parse(message).getAsJsonArray());

                                                    connectionListener.messageReceived(msg);
                                                } catch (JsonParseException | WampError | ParsingException ex) {
                                                    connectionListener.transportError(ex);
                                                    Log.e(TAG, ex.getMessage());
                                                }
                                            }
                                        });
                                        webSocket.setDataCallback(new DataCallback() {
                                            @Override
                                            public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList byteBufferList) {
                                                // Binary frames go through the same parsing as text
                                                // frames, after being decoded with the platform
                                                // default charset.
                                                byte[] data = byteBufferList.getAllByteArray();
                                                try {
                                                    WampMessages.WampMessage msg = WampMessages.WampMessage.fromObjectArray(
                                                            GsonHelper.parse(new String(data)).getAsJsonArray());

                                                    connectionListener.messageReceived(msg);
                                                } catch (JsonParseException | WampError | ParsingException ex) {
                                                    connectionListener.transportError(ex);
                                                    Log.e(TAG, ex.getMessage());
                                                }

                                                // Recycling happens after the try block, so the
                                                // buffer is released whether the frame parsed or a
                                                // caught error was reported.
                                                byteBufferList.recycle();
                                            }
                                        });
                                        // connectSucceeded is called only after the close, text
                                        // and data callbacks are set, so the listener is wired up
                                        // before it gets the connection.
                                        connectListener.connectSucceeded(new IWampConnection() {
                                            @Override
                                            public WampSerialization serialization() {
                                                return WampSerialization.Json;
                                            }

                                            @Override
                                            public boolean isSingleWriteOnly() {
                                                // Returning false tells the client that writes do
                                                // not have to be issued strictly one at a time.
                                                return false;
                                            }

                                            @Override
                                            public void sendMessage(WampMessages.WampMessage msg, IWampConnectionPromise<Void> promise) {
                                                try {
                                                    Gson gson = GsonHelper.getGson();
                                                    // The message is turned into its object array with
                                                    // the shared Gson instance and then serialized with
                                                    // that same instance, matching the parsing side.
                                                    String json = gson.toJson(msg.toObjectArray(gson));

                                                    webSocket.send(json);
                                                    // The promise is fulfilled as soon as send returns;
                                                    // any exception while building or sending the JSON
                                                    // rejects it instead.
                                                    promise.fulfill(null);
                                                } catch (Exception ex) {
                                                    promise.reject(ex);
                                                }
                                            }

                                            @Override
                                            public void close(boolean sendRemoteGoodbye, IWampConnectionPromise<Void> promise) {
                                                // The promise is fulfilled right after close is
                                                // requested, without waiting for the closed callback
                                                // that later reports transportClosed.
                                                webSocket.close();
                                                promise.fulfill(null);
                                            }
                                        });
                                    }
                                });

                return new IPendingWampConnection() {
                    @Override
                    public void cancelConnect() {
                        // Passing false cancels the pending websocket future without interrupting
                        // a thread that is already running it.
                        future.cancel(false);
                    }
                };

            }
        };
    }
}
