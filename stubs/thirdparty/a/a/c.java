// Stand-in for the async websocket library's data callback (thirdparty.a.a.c);
// thirdparty.a.c.aa calls it for each binary frame received by org.java_websocket (Java-WebSocket).
package thirdparty.a.a;

import thirdparty.a.C;
import thirdparty.a.E;

public interface c {
    void onDataAvailable(E emitter, C data);
}
