/*
 * Non-instantiable holder of the event types sent through Bus.
 */
package im.getsocial.sdk.core.events;

public final class Event {
    private Event() {
    }

    public enum Type {
        ACTIVITY_ON_PAUSE,
        ACTIVITY_ON_RESUME
    }
}
