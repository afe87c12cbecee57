/*
 * Subclasses describe the request and read the reply. OperationHandler.perform reads the method,
 * path and body, then passes the status and the parsed reply to onResponse, and the observer
 * receives its result. Results are kept in subclass fields for the observer to read.
 */
package im.getsocial.sdk.core.operation;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.observers.OperationObserver;

/**
 * One HTTP request to the API: its method, path and body, and how its reply is read.
 */
public abstract class OperationBase {
    /**
     * Must be set before the operation is queued. Without one, execute only performs the request.
     */
    private OperationObserver observer;

    public void setObserver(OperationObserver observer) {
        this.observer = observer;
    }

    public OperationObserver getObserver() {
        return observer;
    }

    /**
     * Defaults to GET. Operations that send a body override this.
     */
    protected String getMethod() {
        return "GET";
    }

    /**
     * Relative to GetSocial.API.
     */
    protected abstract String getPath();

    /**
     * Null for a request without a body.
     */
    protected JsonObject getBody() {
        return null;
    }

    /**
     * Reads the reply (null when it was not a JSON object) and tells whether the operation
     * succeeded.
     */
    protected abstract boolean onResponse(int status, JsonObject reply);
}
