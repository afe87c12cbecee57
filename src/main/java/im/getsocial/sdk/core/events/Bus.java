/*
 * Singleton that maps each event type to its registered observers. Registering and copying the
 * lists both hold the instance lock, but delivery happens outside it. Because of that, an observer
 * may register others or post more events from onReceive, and such changes only affect later
 * posts.
 */
package im.getsocial.sdk.core.events;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.observers.EventObserver;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Delivers SDK events to the observers registered for their type, on the main thread for those
 * that ask for it.
 */
public class Bus {
    private static final Bus instance = new Bus();

    private final EnumMap<Event.Type, List<EventObserver>> observers = new EnumMap<>(Event.Type.class);

    public static Bus getInstance() {
        return instance;
    }

    /**
     * Registering the same observer twice, or listing the same type twice, makes it receive each
     * event once per registration. This class has no way to remove an observer.
     */
    public synchronized void addObserverFor(Event.Type[] types, EventObserver observer) {
        for (Event.Type type : types) {
            List<EventObserver> list = observers.get(type);
            if (list == null) {
                list = new ArrayList<>();
                observers.put(type, list);
            }
            list.add(observer);
        }
    }

    public void post(final Event.Type type, final Object attachment) {
        List<EventObserver> list;
        synchronized (this) {
            // The copy is taken under the lock so that a concurrent addObserverFor cannot disturb
            // the loop below. A type with no observers gives an empty list.
            list = observers.containsKey(type) ? new ArrayList<>(observers.get(type)) : new ArrayList<EventObserver>();
        }
        for (final EventObserver observer : list) {
            // Observers that want the main thread are queued on the main looper and run later,
            // even when post is already called on it. All other observers run at once on the
            // posting thread, in registration order.
            if (observer.isListenOnMainThread()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onReceive(type, attachment);
                    }
                });
            } else {
                observer.onReceive(type, attachment);
            }
        }
    }
}
