/*
 * Base for listeners of chat-wide notifications. callOnNotification forwards the notification name
 * and its parameters to onNotification. It posts to the main looper when the flag is set and
 * otherwise calls directly.
 */
package im.getsocial.sdk.chat.observers;

import android.os.Handler;
import android.os.Looper;

/**
 * Hears ChatManager's notifications (ChatManager.ChatDidReceiveMessageNotification and the
 * others). With the main-thread flag set, each is posted to the main looper.
 */
public class ChatManagerObserver {
    private final boolean listenOnMainThread;

    public ChatManagerObserver(boolean listenOnMainThread) {
        this.listenOnMainThread = listenOnMainThread;
    }

    public void callOnNotification(final String notification, final Object... params) {
        if (listenOnMainThread) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onNotification(notification, params);
                }
            });
        } else {
            onNotification(notification, params);
        }
    }

    /**
     * Empty by default; a subclass overrides it and tells notifications apart by the name string.
     */
    protected void onNotification(String notification, Object... params) {
    }
}
