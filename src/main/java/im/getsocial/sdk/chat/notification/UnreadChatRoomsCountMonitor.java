/*
 * A lazily created process-wide monitor. setNumber stores a changed value and calls each
 * registered listener with it.
 */
package im.getsocial.sdk.chat.notification;

import java.util.ArrayList;

/**
 * Holds the number of unread private rooms and tells its listeners when it changes. Listeners are
 * added as Object (core reaches this class by reflection) and must implement
 * OnUnreadChatRoomsCountChangedListener.
 */
public class UnreadChatRoomsCountMonitor {
    private static UnreadChatRoomsCountMonitor instance;

    private final ArrayList<OnUnreadChatRoomsCountChangedListener> listeners = new ArrayList<>();
    /**
     * Starts at 0, so setNumber(0) on a fresh monitor notifies nobody.
     */
    private int number;

    public static synchronized UnreadChatRoomsCountMonitor getInstance() {
        if (instance == null) {
            instance = new UnreadChatRoomsCountMonitor();
        }
        return instance;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        // Equal values are ignored. The sequence 3, 3, 4 notifies twice: once with 3 and once with
        // 4.
        if (this.number != number) {
            this.number = number;
            // Iterating over a copy lets a listener add or remove listeners inside its callback
            // without ConcurrentModificationException; such changes apply from the next change.
            for (OnUnreadChatRoomsCountChangedListener listener : new ArrayList<>(listeners)) {
                listener.onUnreadChatRoomsCountChanged(number);
            }
        }
    }

    public void addListener(Object listener) {
        // An object that does not implement the interface fails the cast here and is not stored.
        listeners.add((OnUnreadChatRoomsCountChangedListener) listener);
    }

    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    public interface OnUnreadChatRoomsCountChangedListener {
        void onUnreadChatRoomsCountChanged(int number);
    }
}
