// Stand-in for the async websocket library's request (thirdparty.a.c.j): the http(s) address
// that thirdparty.a.c.a_2 opens as a ws(s) org.java_websocket (Java-WebSocket) client.
package thirdparty.a.c;

import java.net.URI;

public class j {

    final URI uri;

    public j(String uri) {
        this.uri = URI.create(uri);
    }
}
