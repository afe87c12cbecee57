// Stand-in for the async websocket library's data emitter type (thirdparty.a.E); the
// Java-WebSocket backed thirdparty.a.c.aa is the emitter of the frames it delivers.
package thirdparty.a;

public interface E {
}
