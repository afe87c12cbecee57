// Stand-in for the async websocket library's client (thirdparty.a.c.a_2), as
// AndroidAsyncWampConnector calls it; hands on to org.java_websocket (Java-WebSocket).
package thirdparty.a.c;

import java.net.URI;

import thirdparty.a.b.d;

public class a_2 {

    private static final a_2 instance = new a_2();

    public static a_2 a() {
        return instance;
    }

    /**
     * Opens a websocket to the request's address (http(s) turned back into ws(s)), offering the
     * subprotocol. The callback gets (null, socket) once open, or (exception, null) if the
     * connect fails or is cancelled through the returned future; it runs on the socket's thread
     * (or, on cancel, on the cancelling thread).
     */
    public d<aa> a(j request, String protocol, b callback) {
        final aa socket = new aa(URI.create(request.uri.toString().replaceFirst("^http", "ws")), protocol, callback);
        socket.client.connect();
        return mayInterruptIfRunning -> socket.cancel();
    }

    public interface b {
        void onCompleted(Exception ex, aa webSocket);
    }
}
