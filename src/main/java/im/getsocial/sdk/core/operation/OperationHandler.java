/*
 * A lazily created singleton with a single worker thread, so operations run one after another in
 * the order they were submitted, and a slow request holds up every later one. execute and
 * sendOperation both queue perform, but only execute passes the outcome to the operation's
 * observer. That observer is called on the worker thread and moves itself to the main thread if it
 * asked for that. perform builds the request from the operation and from the shared GetSocial and
 * Session state, reads the whole reply, then hands the status and JSON to the operation.
 */
package im.getsocial.sdk.core.operation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs operations off the main thread, one HTTP request each, in the order they were given.
 */
public class OperationHandler {
    private static final String TAG = OperationHandler.class.getSimpleName();
    private static OperationHandler instance;

    /**
     * Nothing here shuts the executor down, so the worker thread lives for the rest of the
     * process.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized OperationHandler getInstance() {
        if (instance == null) {
            instance = new OperationHandler();
        }
        return instance;
    }

    /**
     * Runs the operation and reports its outcome to the operation's observer, if it has one.
     */
    public void execute(final OperationBase operation) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // This is false whenever an exception escaped the request, including one thrown by
                // onResponse.
                boolean success = perform(operation);
                if (operation.getObserver() != null) {
                    operation.getObserver().onComplete(operation, success);
                }
            }
        });
    }

    /**
     * Runs the operation without reporting its outcome to anyone.
     */
    public void sendOperation(final OperationBase operation) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                perform(operation);
            }
        });
    }

    /**
     * Runs on the worker thread and blocks for the whole exchange. It returns what onResponse
     * returns, or false if anything threw.
     */
    boolean perform(OperationBase operation) {
        try {
            // The path is appended with no separator added, giving, for example, API followed by
            // "activities/a1".
            HttpURLConnection connection = (HttpURLConnection) new URL(GetSocial.API + operation.getPath()).openConnection();
            connection.setRequestMethod(operation.getMethod());
            connection.setRequestProperty("Accept", "application/json");
            // The app id and user guid headers are added only when set. The session user is read
            // at send time, not at queue time, so a request queued before login and sent after it
            // does carry X-User-Guid.
            if (GetSocial.getInstance().getAppId() != null) {
                connection.setRequestProperty("X-App-Id", GetSocial.getInstance().getAppId());
            }
            Session.Entity user = Session.getInstance().get(Session.Entity.Type.USER);
            if (user != null) {
                connection.setRequestProperty("X-User-Guid", user.getGuid());
            }
            JsonObject body = operation.getBody();
            if (body != null) {
                // doOutput must be true before getOutputStream is called, or HttpURLConnection
                // refuses to open the stream. The body is sent as UTF-8 JSON text.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // getResponseCode sends the request and waits for the reply. For a status of 400 or
            // more the body is only in the error stream, which may be null, hence the null check
            // below.
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                // Copies the stream in 4096-byte chunks until read returns -1 at the end.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                in.close();
            }
            connection.disconnect();
            JsonObject reply = null;
            // An empty body leaves reply null. A JSON array or primitive becomes null too, so
            // onResponse only ever sees an object or null.
            if (text.size() > 0) {
                JsonElement json = GsonHelper.parse(text.toString("UTF-8"));
                reply = json.isJsonObject() ? json.getAsJsonObject() : null;
            }
            Log.d(TAG, "%s %s -> %d", operation.getMethod(), operation.getPath(), status);
            return operation.onResponse(status, reply);
        } catch (Exception e) {
            Log.e(TAG, e, "%s failed", operation.getClass().getSimpleName());
            return false;
        }
    }
}
