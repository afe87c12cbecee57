/*
 * Base class for a call's result listener. onSuccess receives the JSON object and onFailure a
 * message, and both do nothing unless overridden. Only classes in this package can read the
 * main-thread flag.
 */
package im.getsocial.sdk.core.communication.wamp;

import com.google.gson.JsonObject;

public class WAMPResultListener {
    private final boolean listenOnMainThread;

    public WAMPResultListener(boolean listenOnMainThread) {
        this.listenOnMainThread = listenOnMainThread;
    }

    boolean isListenOnMainThread() {
        return listenOnMainThread;
    }

    public void onSuccess(JsonObject result) {
    }

    public void onFailure(String message) {
    }
}
