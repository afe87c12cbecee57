/*
 * Base class for Bus observers. Override onReceive, which does nothing here, and pass true to
 * receive events on the main thread.
 */
package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.events.Event;

public class EventObserver {
    private final boolean listenOnMainThread;

    public EventObserver(boolean listenOnMainThread) {
        this.listenOnMainThread = listenOnMainThread;
    }

    public boolean isListenOnMainThread() {
        return listenOnMainThread;
    }

    public void onReceive(Event.Type type, Object attachment) {
    }
}
