/*
 * Base for chat callbacks. Callers report results through callOnSuccess and callOnFailure, which
 * forward to the protected onSuccess and onFailure that subclasses override. The
 * listenOnMainThread flag, fixed at construction, picks the thread.
 */
package im.getsocial.sdk.chat.observers;

import android.os.Handler;
import android.os.Looper;

/**
 * The outcome of a chat call. With the main-thread flag set, the outcome is posted to the main
 * looper; otherwise it runs on the caller's thread.
 */
public class ChatGeneralObserver {
    private final boolean listenOnMainThread;

    public ChatGeneralObserver(boolean listenOnMainThread) {
        this.listenOnMainThread = listenOnMainThread;
    }

    public void callOnSuccess(final Object... results) {
        if (listenOnMainThread) {
            // A new main-looper Handler is made on each call. The posted result runs after current
            // main-thread work, so even a call made from the main thread is delivered later, not
            // inline.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onSuccess(results);
                }
            });
        } else {
            onSuccess(results);
        }
    }

    public void callOnFailure(final String errorMessage) {
        if (listenOnMainThread) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onFailure(errorMessage);
                }
            });
        } else {
            onFailure(errorMessage);
        }
    }

    /**
     * Both hooks are empty by default, so a subclass overrides only the result it needs.
     */
    protected void onSuccess(Object... results) {
    }

    protected void onFailure(String errorMessage) {
    }
}
