/*
 * The WAMP v2 router of the backend stand-in: a small router for tests and the example app, not
 * the real server. It speaks the JSON serialisation (subprotocol "wamp.2.json") over a
 * Java-WebSocket server: sessions (HELLO/WELCOME, GOODBYE), the broker (SUBSCRIBE, UNSUBSCRIBE,
 * PUBLISH without acknowledge, EVENT) and the dealer (CALL to the backend's own procedures;
 * REGISTER, INVOCATION and YIELD for the backend's calls to a client). Any realm name is taken;
 * topics and procedures match exactly.
 *
 * Server code provides procedures (provide), calls procedures that clients registered
 * (callClient), publishes (publish), sees every client publication first (addPublishHook) and
 * decides which subscribers an event reaches (addDeliveryFilter).
 * Each connection's Session is its WebSocket attachment, so getConnections() gives the live ones.
 * Messages are handled one at a time under this object's monitor, which is also the lock of the
 * whole backend state; procedures and hooks run inside it and must not wait for a client.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

public class WampRouter extends WebSocketServer {

    private static final String TAG = "WampRouter";
    private static final Logger LOG = Logger.getLogger(TAG);

    static final int HELLO = 1, WELCOME = 2, GOODBYE = 6, ERROR = 8, PUBLISH = 16,
            SUBSCRIBE = 32, SUBSCRIBED = 33, UNSUBSCRIBE = 34, UNSUBSCRIBED = 35, EVENT = 36,
            CALL = 48, RESULT = 50, REGISTER = 64, REGISTERED = 65, INVOCATION = 68, YIELD = 70;

    /** A procedure of the backend itself: returns the reply kwargs (null: none) or throws CallError. */
    public interface Procedure {
        JsonObject call(Session caller, JsonObject kwargs);
    }

    /**
     * Sees a client publication before delivery: returns the kwargs to deliver (null: deliver
     * nothing) or throws CallError to refuse it (nothing is delivered and the publisher is not
     * told). Hooks run in the order they were added.
     */
    public interface PublishHook {
        JsonObject onPublish(Session publisher, String topic, JsonObject kwargs);
    }

    /** Decides whether an event on the topic goes to this subscriber; every filter must accept. */
    public interface DeliveryFilter {
        boolean accepts(Session subscriber, String topic);
    }

    /** A WAMP error: its URI, positional args and kwargs. */
    public static class CallError extends RuntimeException {
        public final String uri;
        public final JsonArray args;
        public final JsonObject kwargs;

        public CallError(String uri, String message) {
            this(uri, array(message), new JsonObject());
        }

        public CallError(String uri, JsonArray args, JsonObject kwargs) {
            super(uri + " " + args);
            this.uri = uri;
            this.args = args;
            this.kwargs = kwargs;
        }
    }

    /** One client connection. The user guid is set by the auth procedure. */
    public static class Session {
        private final long id;
        private final WebSocket socket;
        private final Map<Long, String> subscriptions = new HashMap<>();  // subscription id -> topic
        private final Map<Long, String> registrations = new HashMap<>();  // registration id -> procedure
        private String userGuid;

        Session(long id, WebSocket socket) {
            this.id = id;
            this.socket = socket;
        }

        public String getUserGuid() {
            return userGuid;
        }

        public void setUserGuid(String userGuid) {
            this.userGuid = userGuid;
        }

        void send(Object... parts) {
            if (socket.isOpen()) {
                socket.send(message(parts).toString());
            }
        }
    }

    private record Registration(long id, Session callee) {
    }

    private record Pending(Session callee, CompletableFuture<JsonArray> reply) {
    }

    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, TAG + "-flusher");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Map<Long, Session>> topics = new HashMap<>();  // topic -> subscription id -> subscriber
    private final Map<String, Procedure> procedures = new HashMap<>();
    private final Map<String, Registration> registrations = new HashMap<>();
    private final Map<Long, Pending> pending = new HashMap<>();  // invocation id -> callee and reply
    private final List<PublishHook> publishHooks = new ArrayList<>();
    private final List<DeliveryFilter> deliveryFilters = new ArrayList<>();
    private long lastId;

    /** A router on 127.0.0.1 and a free port (getPort() once started). */
    public WampRouter() {
        super(new InetSocketAddress("127.0.0.1", 0), Collections.singletonList(
                new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("wamp.2.json")))));
    }

    /** Starts the server thread and returns once it listens. */
    public void startAndWait() {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("the WAMP router did not start");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void provide(String procedure, Procedure handler) {
        procedures.put(procedure, handler);
    }

    public synchronized void addPublishHook(PublishHook hook) {
        publishHooks.add(hook);
    }

    public synchronized void addDeliveryFilter(DeliveryFilter filter) {
        deliveryFilters.add(filter);
    }

    /**
     * Calls the procedure a client registered (INVOCATION to that client). The future gets the
     * client's reply kwargs, or fails with a CallError (no such procedure, or the client left).
     */
    public synchronized CompletableFuture<JsonObject> callClient(String procedure, JsonObject kwargs) {
        try {
            return invoke(procedure, kwargs).thenApply(yield -> kwargs(yield, 4));
        } catch (CallError e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** Publishes from the backend to every subscriber of the topic; publish hooks are not run. */
    public synchronized void publish(String topic, JsonObject kwargs) {
        deliver(topic, nextId(), new JsonArray(), kwargs, null);
    }

    /**
     * Java-WebSocket 1.6.0 can lose a write demand: a frame sent while the selector thread ends a
     * write to the same connection stays queued until the next send. Renewing the demand of every
     * connection that still has queued data, every 20 ms, delivers it.
     */
    @Override
    public void onStart() {
        flusher.scheduleWithFixedDelay(() -> getConnections().forEach(socket -> {
            if (socket.hasBufferedData()) {
                onWriteDemand(socket);
            }
        }), 20, 20, TimeUnit.MILLISECONDS);
        started.countDown();
    }

    @Override
    public void stop(int timeout) throws InterruptedException {
        flusher.shutdownNow();
        super.stop(timeout);
    }

    @Override
    public synchronized void onOpen(WebSocket socket, ClientHandshake handshake) {
        socket.setAttachment(new Session(nextId(), socket));
    }

    @Override
    public synchronized void onClose(WebSocket socket, int code, String reason, boolean remote) {
        Session session = socket.getAttachment();
        if (session != null) {
            end(session);
        }
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        LOG.log(Level.WARNING, "websocket error", e);
    }

    @Override
    public synchronized void onMessage(WebSocket socket, String text) {
        Session session = socket.getAttachment();
        try {
            JsonArray m = JsonParser.parseString(text).getAsJsonArray();
            // Unlike a full WAMP router, this switch has no case for UNREGISTER (66) or ERROR (8),
            // so both only reach the warning log. A client cannot drop a registration before its
            // session ends, and a callee that answers an INVOCATION with ERROR instead of YIELD
            // leaves the callClient future waiting until that callee's session closes.
            switch (m.get(0).getAsInt()) {
                case HELLO -> session.send(WELCOME, session.id,
                        JsonParser.parseString("{\"roles\":{\"broker\":{},\"dealer\":{}}}"));
                case GOODBYE -> {
                    end(session);
                    session.send(GOODBYE, new JsonObject(), "wamp.close.goodbye_and_out");
                }
                case SUBSCRIBE -> subscribe(session, m.get(1).getAsLong(), m.get(3).getAsString());
                case UNSUBSCRIBE -> unsubscribe(session, m.get(1).getAsLong(), m.get(2).getAsLong());
                case PUBLISH -> publish(session, m);
                case REGISTER -> register(session, m.get(1).getAsLong(), m.get(3).getAsString());
                case CALL -> call(session, m);
                case YIELD -> {
                    Pending p = pending.remove(m.get(1).getAsLong());
                    if (p != null) {
                        p.reply().complete(m);
                    }
                }
                default -> LOG.warning("message not handled: " + text);
            }
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "bad message: " + text, e);
        }
    }

    private void subscribe(Session session, long request, String topic) {
        long subscription = nextId();
        // Under WAMP, a broker gives one subscription id per topic, and a repeat SUBSCRIBE from
        // the same session returns that id. Here every SUBSCRIBE gets a fresh id and its own
        // entry. A session that subscribes twice to a topic therefore gets each event twice, once
        // per id.
        topics.computeIfAbsent(topic, t -> new HashMap<>()).put(subscription, session);
        session.subscriptions.put(subscription, topic);
        session.send(SUBSCRIBED, request, subscription);
    }

    private void unsubscribe(Session session, long request, long subscription) {
        String topic = session.subscriptions.remove(subscription);
        if (topic == null) {
            sendError(session, UNSUBSCRIBE, request, new CallError("wamp.error.no_such_subscription", String.valueOf(subscription)));
            return;
        }
        topics.get(topic).remove(subscription);
        session.send(UNSUBSCRIBED, request);
    }

    private void publish(Session publisher, JsonArray m) {
        JsonObject options = m.get(2).getAsJsonObject();
        String topic = m.get(3).getAsString();
        boolean excludeMe = !options.has("exclude_me") || options.get("exclude_me").getAsBoolean();
        JsonObject kwargs = kwargs(m, 5);
        for (PublishHook hook : publishHooks) {
            if (kwargs != null) {
                kwargs = hook.onPublish(publisher, topic, kwargs);
            }
        }
        if (kwargs != null) {
            deliver(topic, nextId(), args(m, 4), kwargs, excludeMe ? publisher : null);
        }
    }

    private void deliver(String topic, long publication, JsonArray args, JsonObject kwargs, Session excluded) {
        Map<Long, Session> subscribers = topics.get(topic);
        if (subscribers != null) {
            subscribers.forEach((subscription, session) -> {
                if (session != excluded && deliveryFilters.stream().allMatch(filter -> filter.accepts(session, topic))) {
                    session.send(EVENT, subscription, publication, new JsonObject(), args, kwargs);
                }
            });
        }
    }

    private void register(Session session, long request, String procedure) {
        if (procedures.containsKey(procedure) || registrations.containsKey(procedure)) {
            sendError(session, REGISTER, request, new CallError("wamp.error.procedure_already_exists", procedure));
            return;
        }
        long registration = nextId();
        registrations.put(procedure, new Registration(registration, session));
        session.registrations.put(registration, procedure);
        session.send(REGISTERED, request, registration);
    }

    private void call(Session caller, JsonArray m) {
        long request = m.get(1).getAsLong();
        String procedure = m.get(3).getAsString();
        try {
            // Only the backend's own procedures are looked up here. A CALL to a procedure that
            // another client registered gets wamp.error.no_such_procedure instead of being routed
            // to that callee as a WAMP dealer would, so registered procedures can be reached only
            // through callClient.
            Procedure handler = procedures.get(procedure);
            if (handler == null) {
                throw new CallError("wamp.error.no_such_procedure", procedure);
            }
            JsonObject reply = handler.call(caller, kwargs(m, 5));
            caller.send(RESULT, request, new JsonObject(), new JsonArray(), reply == null ? new JsonObject() : reply);
        } catch (RuntimeException e) {
            sendError(caller, CALL, request, asCallError(e));
        }
    }

    /** Sends INVOCATION to the registering client; the future gets its YIELD message. */
    private CompletableFuture<JsonArray> invoke(String procedure, JsonObject kwargs) {
        Registration registration = registrations.get(procedure);
        if (registration == null) {
            throw new CallError("wamp.error.no_such_procedure", procedure);
        }
        long request = nextId();
        CompletableFuture<JsonArray> reply = new CompletableFuture<>();
        pending.put(request, new Pending(registration.callee(), reply));
        registration.callee().send(INVOCATION, request, registration.id(), new JsonObject(), new JsonArray(), kwargs);
        return reply;
    }

    /** Ends a session: drops its subscriptions and registrations and fails calls it still owes. */
    private void end(Session session) {
        session.subscriptions.forEach((subscription, topic) -> topics.get(topic).remove(subscription));
        session.subscriptions.clear();
        session.registrations.values().forEach(registrations::remove);
        session.registrations.clear();
        for (Iterator<Pending> i = pending.values().iterator(); i.hasNext(); ) {
            Pending p = i.next();
            if (p.callee() == session) {
                i.remove();
                p.reply().completeExceptionally(new CallError("wamp.error.canceled", "the callee left"));
            }
        }
    }

    private static void sendError(Session session, int type, long request, CallError e) {
        session.send(ERROR, type, request, new JsonObject(), e.uri, e.args, e.kwargs);
    }

    private static CallError asCallError(Throwable e) {
        return e instanceof CallError c ? c : new CallError("wamp.error.runtime_error", String.valueOf(e));
    }

    private long nextId() {
        // WAMP draws session and publication ids at random. This single counter instead hands out
        // ascending ids shared by sessions, subscriptions, registrations, publications and
        // invocations: the first session opened gets 1, and its first SUBSCRIBE gets 2.
        return ++lastId;
    }

    private static JsonArray args(JsonArray m, int index) {
        return m.size() > index ? m.get(index).getAsJsonArray() : new JsonArray();
    }

    private static JsonObject kwargs(JsonArray m, int index) {
        return m.size() > index ? m.get(index).getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(String text) {
        JsonArray a = new JsonArray();
        a.add(text);
        return a;
    }

    private static JsonArray message(Object... parts) {
        JsonArray m = new JsonArray();
        for (Object part : parts) {
            m.add(part instanceof JsonElement e ? e : part instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(part.toString()));
        }
        return m;
    }
}
