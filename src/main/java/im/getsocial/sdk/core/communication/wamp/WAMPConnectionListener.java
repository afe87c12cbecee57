/*
 * Base class for a connection listener. Subclasses override onSuccess or onFailure, which do
 * nothing here, and the constructor flag asks for delivery on the main thread.
 */
package im.getsocial.sdk.core.communication.wamp;

public class WAMPConnectionListener {
    private final boolean listenOnMainThread;

    public WAMPConnectionListener(boolean listenOnMainThread) {
        this.listenOnMainThread = listenOnMainThread;
    }

    boolean isListenOnMainThread() {
        return listenOnMainThread;
    }

    public void onSuccess() {
    }

    public void onFailure(String message) {
    }
}
