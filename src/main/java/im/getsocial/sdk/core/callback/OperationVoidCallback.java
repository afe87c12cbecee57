/*
 * Two-method callback, and a failure carries the exception that caused it.
 */
package im.getsocial.sdk.core.callback;

/**
 * The outcome of a call that returns nothing.
 */
public interface OperationVoidCallback {
    void onSuccess();

    void onFailure(Exception exception);
}
