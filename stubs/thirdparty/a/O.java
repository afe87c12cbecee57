// Stand-in for the async websocket library's holder of the text-frame callback (thirdparty.a.O);
// thirdparty.a.c.aa calls it for each text frame received by org.java_websocket (Java-WebSocket).
package thirdparty.a;

public interface O {

    interface a {
        void onStringAvailable(String message);
    }
}
