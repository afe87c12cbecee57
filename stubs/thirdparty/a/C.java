// Stand-in for the async websocket library's byte-buffer list (thirdparty.a.C), as
// AndroidAsyncWampConnector calls it; holds the bytes of one binary frame received by
// org.java_websocket (Java-WebSocket).
package thirdparty.a;

public class C {

    private byte[] bytes;

    public C(byte[] bytes) {
        this.bytes = bytes;
    }

    /** All bytes still held. */
    public byte[] a() {
        return bytes;
    }

    /** Releases the bytes. */
    public void l() {
        bytes = new byte[0];
    }
}
