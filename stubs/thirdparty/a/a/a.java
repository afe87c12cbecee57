// Stand-in for the async websocket library's completion callback (thirdparty.a.a.a);
// thirdparty.a.c.aa calls it when its org.java_websocket (Java-WebSocket) connection closes.
package thirdparty.a.a;

public interface a {
    void onCompleted(Exception ex);
}
