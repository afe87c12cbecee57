/*
 * OperationHandler calls onComplete from its worker thread. Subclasses override onSuccess and
 * onFailure, which do nothing here, to read results from the operation's own fields.
 */
package im.getsocial.sdk.core.observers;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.core.operation.OperationBase;

/**
 * Receives the outcome of an operation run by OperationHandler, on the main thread when
 * constructed with true.
 */
public class OperationObserver {
    private final boolean listenOnMainThread;

    public OperationObserver(boolean listenOnMainThread) {
        this.listenOnMainThread = listenOnMainThread;
    }

    protected void onSuccess(OperationBase operation) {
    }

    protected void onFailure(OperationBase operation) {
    }

    /**
     * Hands the outcome to onSuccess or onFailure on the thread this observer asked for.
     */
    public void onComplete(final OperationBase operation, final boolean success) {
        // When a main-thread observer is called off the main thread, the same call is queued on
        // the main looper. There the check fails and the branch below runs. An observer built with
        // false runs on the caller's thread.
        if (listenOnMainThread && Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onComplete(operation, success);
                }
            });
        } else if (success) {
            onSuccess(operation);
        } else {
            onFailure(operation);
        }
    }
}
