// Stand-in for the async websocket library's future (thirdparty.a.b.d); the one that
// thirdparty.a.c.a_2 returns aborts a pending org.java_websocket (Java-WebSocket) connect.
package thirdparty.a.b;

public interface d<T> {
    boolean cancel(boolean mayInterruptIfRunning);
}
