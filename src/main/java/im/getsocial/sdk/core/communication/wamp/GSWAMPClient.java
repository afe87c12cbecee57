/*
 * Keeps one app-wide WAMP connection to the getsocial realm and routes remote calls, publications,
 * topic events and server-invoked requests through it. Callers go through connect, which queues
 * their listener, builds and opens a fresh client when disconnected, and arms a watchdog. When the
 * client reports it is up, the auth call runs and its reply is cached and stored in the session;
 * only then does the state become CONNECTED and queued listeners hear of it. callRPC, publish and
 * subscribe all wrap their work in connect, so they may be called in any state, while app
 * pause/resume and regained network trigger disconnects and reconnects. State changes go to
 * observers of getConnectionState, and listener callbacks are posted to the main thread whenever a
 * listener asks for it.
 */
package im.getsocial.sdk.core.communication.wamp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.GetSocialBuildConfig;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.EventObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Internet;
import im.getsocial.sdk.core.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import thirdparty.wamp.jawampa.CallFlags;
import thirdparty.wamp.jawampa.PubSubData;
import thirdparty.wamp.jawampa.PublishFlags;
import thirdparty.wamp.jawampa.Reply;
import thirdparty.wamp.jawampa.Request;
import thirdparty.wamp.jawampa.WampClient;
import thirdparty.wamp.jawampa.WampClientBuilder;

/**
 * A single instance from getInstance owns the client, the connection state and every listener
 * list.
 */
public class GSWAMPClient {

    private static final String         TAG                                 = "GSWAMPClient";
    /**
     * One thread times both the connect watchdog and the background disconnect. When they fire,
     * their work is posted to the main thread, where the client, its state and lists are used.
     */
    static final ScheduledExecutorService scheduledExecutorService          = Executors.newSingleThreadScheduledExecutor();
    /**
     * Seconds used both by the connect watchdog and as the delay before a backgrounded app is
     * disconnected.
     */
    private static final long           TIMEOUT_SECONDS                     = 10L;
    /**
     * Mixed into the auth secret hash in generateAuthSecret; the string returned from there does
     * not contain it.
     */
    private static final String         sharedSecret                        = GetSocial.SHARED_SECRET;
    /**
     * volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile GSWAMPClient singleton;

    /**
     * Created and registered on the event bus the first time a client is built; the null check
     * keeps later reconnects from registering it again.
     */
    private EventObserver lifeCycleEventObserver;

    /**
     * The live client; replaced on each connect from DISCONNECTED and set to null by disconnect,
     * which lets status events from an older client be recognised and ignored.
     */
    WampClient wampClient;
    /**
     * CONNECTED is set only after the auth call succeeds, not when the transport comes up.
     */
    ConnectionState currentState = ConnectionState.DISCONNECTED;
    /**
     * Timer that disconnects 10 seconds after ACTIVITY_ON_PAUSE; cancelled on resume or by a newer
     * pause.
     */
    ScheduledFuture disconnectApplicationBackgroundedFuture;
    /**
     * Connect watchdog armed by connect and cancelled once authentication succeeds.
     */
    private ScheduledFuture disconnectFuture;

    private Subscriber<? super Request> chatMessageSubscriber;

    // Map of subscriptions
    HashMap<String, Subscription> subscriptions = new HashMap<>();

    /**
     * Topic to its result listeners, held weakly, so a caller must keep its own listener reachable
     * to keep getting events; cleared references are dropped as events are delivered.
     */
    HashMap<String, ArrayList<WeakReference<WAMPResultListener>>> subscribers = new HashMap<>();

    /**
     * Listeners waiting on the current connection attempt; emptied after every success or failure
     * notification.
     */
    private ArrayList<WAMPConnectionListener> connectionListeners = new ArrayList<>();

    /**
     * Created on the first getConnectionState subscription; unsubscribed entries are pruned in
     * emitCurrentState.
     */
    ArrayList<Subscriber<? super ConnectionState>> connectionStateSubscribers;

    // Registered procedures
    HashMap<String, Subscription> procedures = new HashMap<>();
    /**
     * Weakly held receivers of requests sent to this user's registered procedure; null until the
     * first listener is added, which the notify helpers tolerate.
     */
    ArrayList<WeakReference<WAMPResultListener>> rpcRequestListeners;

    /**
     * Only a regained connection acts: connect(null) does nothing when already CONNECTED, restarts
     * the watchdog when CONNECTING, and builds a new client when DISCONNECTED.
     */
    private final Internet.OnInternetIsConnectedChangedListener onInternetIsConnectedChangedListener = new Internet.OnInternetIsConnectedChangedListener() {
        @Override
        public void onChange(boolean isConnected) {
            if (isConnected) {
                connect(null);
            }
        }
    };

    /**
     * Private so getInstance is the only way in; the network listener is registered once here and
     * is not removed in this class.
     */
    private GSWAMPClient() {
        Internet.addOnIsConnectedChangedListener(onInternetIsConnectedChangedListener);
    }

    /**
     * The unlocked read skips the lock once built, and the second check inside the lock stops two
     * racing threads from each creating an instance.
     */
    public static GSWAMPClient getInstance() {
        if (singleton == null) {
            synchronized (GSWAMPClient.class) {
                if (singleton == null) {
                    singleton = new GSWAMPClient();
                }
            }
        }
        return singleton;
    }

    /**
     * Each call builds a new client with its own connector, so nothing is carried over from a
     * closed client.
     */
    private WampClient initWampClient() {
        AndroidAsyncWampConnector connector = new AndroidAsyncWampConnector();
        WampClientBuilder builder = new WampClientBuilder();
        builder.withConnectorProvider(connector)
                .withUri(GetSocial.WAMP_BASE_URL)
                .withRealm("getsocial");
        return builder.build();
    }

    private void listenStatusChanges(final WampClient client) {
        client.statusChanged().subscribe(new Observer<WampClient.State>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // The state is set without emitCurrentState, so subscribers do not hear of this
                // change.
                currentState = ConnectionState.DISCONNECTED;
            }

            @Override
            public void onNext(WampClient.State state) {
                // A replaced client can still report states after connect has built a new one;
                // only the current client may change currentState.
                if (client != wampClient) {
                    return;
                }
                // Transport up is not yet CONNECTED: the guard stops a repeat auth when already
                // connected, and the state moves on only if the auth reply is accepted.
                if (state instanceof WampClient.ConnectedState) {
                    if (currentState != ConnectionState.CONNECTED) {
                        // true asks for both callbacks on the main thread, where the timers also
                        // touch the listener lists and futures.
                        authenticateWamp(new WAMPResultListener(true) {
                            @Override
                            public void onSuccess(JsonObject obj) {
                                // Cancelling first keeps the watchdog from failing listeners that
                                // are about to be told of success.
                                cancelDisconnectFuture();
                                currentState = ConnectionState.CONNECTED;
                                emitCurrentState(currentState);
                                // Runs after authenticateWamp stored the user in the session,
                                // whose guid names the procedure.
                                registerRPCwithWampServer();
                                callConnectionListenersOnSuccess();
                            }

                            @Override
                            public void onFailure(String message) {
                                callConnectionListenersOnFailure(message);
                                // The listener list is already empty, so when the watchdog later
                                // fires it has nobody left to fail.
                                disconnect();
                            }
                        });
                    }
                } else if (state instanceof WampClient.DisconnectedState) {
                    if (currentState != ConnectionState.DISCONNECTED) {
                        currentState = ConnectionState.DISCONNECTED;
                        Log.d(TAG, "GSWampClient Disonnected");
                        emitCurrentState(currentState);
                    }
                } else if (state instanceof WampClient.ConnectingState) {
                    if (currentState != ConnectionState.CONNECTING) {
                        currentState = ConnectionState.CONNECTING;
                        Log.d(TAG, "GSWampClient Connecting");
                        emitCurrentState(currentState);
                    }
                }
            }
        });
    }

    /**
     * Registers the pause/resume observer only on the first call; later calls reuse it, and it
     * always acts on the current client through the shared fields.
     */
    private void listenLifeCycleChanges(final WampClient client) {
        if (lifeCycleEventObserver == null) {
            lifeCycleEventObserver = new EventObserver(false) {
                @Override
                public void onReceive(
                        Event.Type type,
                        Object attachment
                ) {
                    switch (type) {
                        case ACTIVITY_ON_PAUSE:
                            // disconnect wamp after 10 sec
                            cancelDisconnectApplicationBackgroundedFuture();
                            // Timed on the single scheduler thread, run on the main thread. It only
                            // disconnects if still connected when it runs.
                            disconnectApplicationBackgroundedFuture = scheduledExecutorService.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isConnected()) {
                                                Log.d(TAG, "Disconnecting wamp as application was backgrounded for 10 seconds.");
                                                disconnect();
                                            }
                                        }
                                    });
                                }
                            }, TIMEOUT_SECONDS, TimeUnit.SECONDS);
                            break;
                        case ACTIVITY_ON_RESUME:
                            cancelDisconnectApplicationBackgroundedFuture();
                            // Any state other than CONNECTED, including an unfinished CONNECTING,
                            // is torn down and restarted with a new client and a new watchdog.
                            if (currentState != ConnectionState.CONNECTED) {
                                cancelDisconnectFuture();
                                // disconnect sets DISCONNECTED, which is what makes the next
                                // connect build a new client instead of only joining the old
                                // attempt.
                                disconnect();
                                connect(null);
                            }
                            break;
                    }
                }
            };

            Bus.getInstance().addObserverFor(
                    new Event.Type[]{Event.Type.ACTIVITY_ON_PAUSE, Event.Type.ACTIVITY_ON_RESUME},
                    lifeCycleEventObserver
            );
        }
    }

    /**
     * Only forgets the local handles without calling unsubscribe on them; the topic listener map
     * is left as it is.
     */
    private void clearSubscriptions() {
        subscriptions.clear();
        procedures.clear();
    }

    /**
     * Sends the auth call and, on a well-formed reply, caches the game and user resources, stores
     * them in the session, then reports success with the whole keyword-argument object; the
     * listener's main-thread flag decides where either outcome runs.
     */
    final void authenticateWamp(final WAMPResultListener listener) {
        final JsonObject argumentsKw = new JsonObject();
        argumentsKw.addProperty("_type", "client");


        // _guid is sent only when a user is already in the session; otherwise the server gets only
        // the secret to go on.
        if (Session.getInstance().has(Session.Entity.Type.USER)) {
            argumentsKw.addProperty("_guid", Session.getInstance().get(Session.Entity.Type.USER).getGuid());
        }

        // The same secret string is read back from argumentsKw on success to derive the user
        // secret that gets stored.
        argumentsKw.addProperty("_secret", generateAuthSecret(GetSocial.getInstance().getAppId()));
        JsonObject attribs = new JsonObject();
        argumentsKw.add("_attribs", attribs);
        attribs.addProperty("CLIENT", "Android " + GetSocial.VERSION);
        // User language and device language joined by a pipe, e.g. en|de.
        attribs.addProperty("LANGUAGES", Localisation.getUserLanguageCode() + "|" + Localisation.getDeviceLanguageCode());
        attribs.addProperty("API_VERSION", GetSocialBuildConfig.API_VERSION);
        attribs.addProperty("V-CHAT", GetSocialBuildConfig.CHAT_VERSION);

        // DiscloseMe asks the router to disclose the caller's identity to the callee.
        Observable<Reply> obs = wampClient.call("auth", EnumSet.of(CallFlags.DiscloseMe), null, argumentsKw);

        obs.subscribe(new Action1<Reply>() {
            @Override
            public void call(Reply reply) {
                try {
                    final JsonObject sessionData = reply.keywordArguments();

                    // Game and user both sit under response.data, and each carries its guid
                    // further down at data.<name>.data.guid.
                    JsonObject gameJson = sessionData.getAsJsonObject("response").getAsJsonObject("data")
                            .getAsJsonObject("game");
                    JsonObject userJson = sessionData.getAsJsonObject("response").getAsJsonObject("data")
                            .getAsJsonObject("user");

                    String gameGuid = gameJson
                            .getAsJsonObject("data")
                            .getAsJsonObject("game")
                            .getAsJsonObject("data")
                            .get("guid")
                            .getAsString();
                    String userGuid = userJson
                            .getAsJsonObject("data")
                            .getAsJsonObject("user")
                            .getAsJsonObject("data")
                            .get("guid")
                            .getAsString();

                    // The added uri makes the cache key, GetSocial.API followed by
                    // games/<guid>/for_session or users/<guid>/for_session, and is also kept
                    // inside the cached JSON.
                    gameJson.addProperty("uri", "games/" + gameGuid + "/for_session");
                    userJson.addProperty("uri", "users/" + userGuid + "/for_session");

                    Cache.getInstance().cache(GetSocial.API + gameJson.get("uri").getAsString(), null, gameJson.toString().getBytes());
                    ResourceFactory<AuthGame> gameFactory = new ResourceFactory<AuthGame>(AuthGame.class, gameJson);
                    AuthGame game = gameFactory.get(0);

                    // The game guid is passed both as id and as secret for the APP entry.
                    Session.getInstance().put(Session.Entity.Type.APP, game.getGuid(), game.getGuid(), game);

                    Cache.getInstance().cache(GetSocial.API + userJson.get("uri").getAsString(), null, userJson.toString().getBytes());
                    ResourceFactory<InternalUser> userFactory = new ResourceFactory<InternalUser>(InternalUser.class, userJson);
                    InternalUser user = userFactory.get(0);

                    // The stored secret comes from the _secret just sent: a freshly generated
                    // timestamp-nonce secret is hashed, an existing session secret is kept
                    // unchanged.
                    Session.getInstance().put(Session.Entity.Type.USER, user.getGuid(), getUserSecretFromAuthSecret(argumentsKw.get("_secret").getAsString()), user);

                    Log.d(TAG, "GSWampClient Connected");
                    if (listener.isListenOnMainThread()) {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(sessionData);
                            }
                        });
                    } else {
                        listener.onSuccess(sessionData);
                    }
                } catch (JsonParseException | ParsingException e) {
                    if (listener.isListenOnMainThread()) {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(e.getMessage());
                            }
                        });
                    } else {
                        listener.onFailure(e.getMessage());
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(final Throwable throwable) {
                if (listener.isListenOnMainThread()) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(throwable.getMessage());
                        }
                    });
                } else {
                    listener.onFailure(throwable.getMessage());
                }
            }
        });
    }

    /**
     * cancel(true) may interrupt the timer task if it is running; clearing the field makes repeat
     * calls do nothing.
     */
    final void cancelDisconnectFuture() {
        if (disconnectFuture != null) {
            disconnectFuture.cancel(true);
            disconnectFuture = null;
        }
    }

    final void cancelDisconnectApplicationBackgroundedFuture() {
        if (disconnectApplicationBackgroundedFuture != null) {
            disconnectApplicationBackgroundedFuture.cancel(true);
            disconnectApplicationBackgroundedFuture = null;
        }
    }

    /**
     * Returns hash:appId:userSecret, where hash is the SHA-1 of appId:userSecret:sharedSecret.
     * With no session user, a one-off secret is built from Unix seconds and a UUID whose dashes
     * become z, e.g. 1000-ab12z...; with a user, its stored secret is reused.
     */
    private String generateAuthSecret(String appId) {
        String userSecret;
        if (Session.getInstance().get(Session.Entity.Type.USER) != null) {
            userSecret = Session.getInstance().get(Session.Entity.Type.USER).getSecret();
        } else {
            String nonce = UUID.randomUUID().toString();
            nonce = nonce.replace('-', 'z');
            long timeStamp = (new Date().getTime() / 1000);
            userSecret = String.format("%s-%s", Long.toString(timeStamp), nonce);
        }

        String hashed = String.format("%s:%s:%s", appId, userSecret, sharedSecret);
        hashed = Utilities.sha1(hashed);

        return String.format("%s:%s:%s", hashed, appId, userSecret);
    }

    /**
     * Takes the third colon-separated part. A part with a dash is a newly generated secret, so
     * dashes are removed and it is hashed: 1000-abz becomes 1000abz, then its SHA-1; a part
     * without one is returned unchanged. Anything not splitting into exactly three parts, such as
     * an app id containing a colon, gives null.
     */
    final String getUserSecretFromAuthSecret(String authSecret) {
        String userSecret;
        String[] parts = authSecret.split(":");
        if (parts.length == 3) {
            userSecret = parts[2];
            if (userSecret.contains("-")) {
                userSecret = userSecret.replace("-", "");
                userSecret = Utilities.sha1(userSecret);
            }

            return userSecret;
        }

        return null;
    }

    /**
     * CONNECTED answers at once; DISCONNECTED starts a new attempt; CONNECTING only queues the
     * listener and pushes the watchdog back. A null listener still starts an attempt and arms the
     * watchdog.
     */
    public void connect(WAMPConnectionListener listener) {
        if (currentState == ConnectionState.CONNECTED) {
            if (listener != null) {
                if (listener.isListenOnMainThread()) {
                    // always call callbacks on main if requested so
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });
                } else {
                    listener.onSuccess();
                }
            }
        } else if (currentState == ConnectionState.DISCONNECTED || currentState == ConnectionState.CONNECTING) {
            if (listener != null) {
                connectionListeners.add(listener);
            }
            if (currentState == ConnectionState.DISCONNECTED) {
                try {
                    // Closes any leftover client and clears tracked subscriptions before the new
                    // client replaces it.
                    disconnect();
                    wampClient = initWampClient();
                    // Status and lifecycle listeners are attached before open, so the state
                    // changes open causes reach them.
                    listenStatusChanges(wampClient);
                    listenLifeCycleChanges(wampClient);
                    wampClient.open();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Cannot create wamp client");
                }
            }

            // Every call made while not connected restarts the watchdog, which moves the deadline
            // TIMEOUT_SECONDS past the latest call. If the client is still not connected when it
            // fires (still connecting, or its transport failed), all queued listeners fail with
            // "Could not connect", on the main thread.
            cancelDisconnectFuture();
            disconnectFuture = scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!isConnected()) {
                                callConnectionListenersOnFailure("Could not connect");
                                disconnect();
                            }
                        }
                    });
                }
            }, TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
    }

    /**
     * Held weakly, so the caller must keep the listener reachable; adding the same listener twice
     * gives two entries and two callbacks per request.
     */
    public void addWampRPCRequestListener(WAMPResultListener listener) {
        if (rpcRequestListeners == null) {
            rpcRequestListeners = new ArrayList<>();
        }
        rpcRequestListeners.add(new WeakReference<>(listener));
    }

    /**
     * Removes every entry for this listener; entries whose listener is already gone are skipped
     * here and dropped at the next notification.
     */
    public void removeWampRPCRequestListener(WAMPResultListener listener) {
        if (rpcRequestListeners == null) {
            return;
        }
        Iterator<WeakReference<WAMPResultListener>> iterator = rpcRequestListeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<WAMPResultListener> reference = iterator.next();
            if (reference.get() == null) {
                continue;
            }
            if (reference.get() == listener) {
                iterator.remove();
            }
        }
    }

    /**
     * Walks a copy so cleared references can be removed from the real list mid-loop and so
     * listeners added or removed by a callback do not disturb the walk; a null list, as before the
     * first RPC listener, notifies nobody.
     */
    final void callWampResultListenersOnSuccess(
            final JsonObject obj,
            ArrayList<WeakReference<WAMPResultListener>> listeners
    ) {
        if (listeners != null) {
            List<WeakReference<WAMPResultListener>> listenersCopy = new ArrayList<>(listeners);
            for (final WeakReference<WAMPResultListener> reference : listenersCopy) {

                final WAMPResultListener listener = reference.get();
                if (listener == null) {
                    listeners.remove(reference);
                } else {
                    if (listener.isListenOnMainThread()) {
                        // always call callbacks on main if requested so
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(obj);
                            }
                        });
                    } else {
                        listener.onSuccess(obj);
                    }
                }
            }
        }
    }

    /**
     * Same copy-and-prune walk as the success path, passing the error text instead.
     */
    final void callWampResultListenersOnFailure(
            final String error,
            ArrayList<WeakReference<WAMPResultListener>> listeners
    ) {
        if (listeners != null) {
            List<WeakReference<WAMPResultListener>> listenersCopy = new ArrayList<>(listeners);
            for (final WeakReference<WAMPResultListener> reference : listenersCopy) {

                final WAMPResultListener listener = reference.get();
                if (listener == null) {
                    listeners.remove(reference);
                } else {
                    if (listener.isListenOnMainThread()) {
                        // always call callbacks on main if requested so
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error);
                            }
                        });
                    } else {
                        listener.onFailure(error);
                    }
                }
            }
        }
    }

    /**
     * Each queued listener is told once; clearing afterwards means a later connect must queue
     * again.
     */
    final void callConnectionListenersOnSuccess() {
        // Notify all pending connection listeners
        Iterator<WAMPConnectionListener> i = connectionListeners.iterator();
        while (i.hasNext()) {
            final WAMPConnectionListener nextListener = i.next();
            if (nextListener.isListenOnMainThread()) {
                // always call callbacks on main if requested so
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        nextListener.onSuccess();
                    }
                });
            } else {
                nextListener.onSuccess();
            }
        }
        connectionListeners.clear();
    }

    /**
     * Called by the watchdog and by a failed auth; both leave the list empty.
     */
    final void callConnectionListenersOnFailure(final String error) {
        // Notify all pending connection listeners
        Iterator<WAMPConnectionListener> i = connectionListeners.iterator();
        while (i.hasNext()) {
            final WAMPConnectionListener nextListener = i.next();
            if (nextListener.isListenOnMainThread()) {
                // always call callbacks on main if requested so
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        nextListener.onFailure(error);
                    }
                });
            } else {
                nextListener.onFailure(error);
            }
        }
        connectionListeners.clear();
    }

    /**
     * Always posts, even from the main thread, so the runnable runs in a later loop turn after the
     * caller has returned.
     */
    final void runOnMain(
            Runnable runnable
    ) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * True only after authentication succeeded; an open but unauthenticated transport reports
     * false.
     */
    public boolean isConnected() {
        return currentState == ConnectionState.CONNECTED;
    }

    /**
     * Sets DISCONNECTED right away without waiting for the close to finish, and tells the
     * connection-state subscribers when that is a change. Tracked subscriptions and procedures are
     * forgotten, so after a reconnect isSubscribedToTopic is false for every topic. The topic
     * listener map is kept.
     */
    public void disconnect() {
        if (wampClient != null) {
            // The close result is subscribed to but not awaited.
            wampClient.close().subscribe();
        }
        clearSubscriptions();
        wampClient = null;
        if (currentState != ConnectionState.DISCONNECTED) {
            currentState = ConnectionState.DISCONNECTED;
            emitCurrentState(currentState);
        }
    }

    /**
     * Reflects only the local map, which disconnect clears; null or empty topics report false.
     */
    public boolean isSubscribedToTopic(String topic) {
        if (TextUtils.isEmpty(topic)) {
            return false;
        } else {
            return subscriptions.containsKey(topic);
        }
    }

    /**
     * Routed through connect so it works from any state; onFailure covers both a failed connection
     * and a failed call. With the main-thread flag, the reply is observed on the Android main
     * thread.
     */
    public void callRPC(final String procedure, final JsonObject argumentsKw, final WAMPResultListener listener) {
        connect(new WAMPConnectionListener(listener.isListenOnMainThread()) {
            @Override
            public void onSuccess() {
                Observable<Reply> obs = wampClient.call(procedure, EnumSet.of(CallFlags.DiscloseMe), null, argumentsKw);
                if (listener.isListenOnMainThread()) {
                    obs = obs.observeOn(AndroidSchedulers.mainThread());
                }
                obs.subscribe(new Observer<Reply>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        listener.onFailure(throwable.getMessage());
                    }

                    @Override
                    public void onNext(Reply reply) {
                        // Success gets only the reply's keyword arguments; positional arguments
                        // are not passed on.
                        listener.onSuccess(reply.keywordArguments());
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                listener.onFailure(message);
            }
        });
    }

    /**
     * excludeMe false, so this client also receives its own event if it is subscribed to the
     * topic.
     */
    public void publish(final String topic, final JsonObject argumentsKw, final WAMPResultListener listener) {
        publish(topic, argumentsKw, listener, false);
    }

    public void publish(
            final String topic,
            final JsonObject argumentsKw,
            final WAMPResultListener listener,
            final boolean excludeMe
    ) {
        connect(new WAMPConnectionListener(listener.isListenOnMainThread()) {
            @Override
            public void onSuccess() {
                Observable<Long> obs;
                // With no flags the router follows the WAMP default of leaving the publisher out;
                // DontExcludeMe overrides that.
                if (excludeMe) {
                    obs = wampClient.publish(topic, null, null, argumentsKw);
                } else {
                    obs = wampClient.publish(topic, EnumSet.of(PublishFlags.DontExcludeMe), null, argumentsKw);
                }
                if (listener.isListenOnMainThread()) {
                    obs = obs.observeOn(AndroidSchedulers.mainThread());
                }
                obs.subscribe(new Observer<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        listener.onFailure(throwable.getMessage());
                    }

                    @Override
                    public void onNext(Long publicationId) {
                        // The publication id is discarded; success carries a null object.
                        listener.onSuccess(null);
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                listener.onFailure(message);
            }
        });
    }

    /**
     * Replaces all earlier listeners of the topic with this single one and drops any existing
     * subscription, so each call makes a new server subscription once connected.
     */
    public void subscribe(final String topic, final WAMPResultListener listener) {
        ArrayList<WeakReference<WAMPResultListener>> topicSubscribers = subscribers.get(topic);
        if (topicSubscribers == null) {
            topicSubscribers = new ArrayList<>();
        }
        // unsubscribe also removes the topic's entry from subscribers, which is why the list is
        // put back below.
        unsubscribe(topic);
        topicSubscribers.clear();
        topicSubscribers.add(new WeakReference<>(listener));
        subscribers.put(topic, topicSubscribers);


        // After unsubscribe above the topic has no tracked handle, so this goes on to connect and
        // subscribe.
        if (!isSubscribedToTopic(topic)) {
            connect(new WAMPConnectionListener(listener.isListenOnMainThread()) {
                @Override
                public void onSuccess() {
                    Observable<PubSubData> obs = wampClient.makeSubscription(topic);
                    // Events are moved to the main thread, where the listener map is read;
                    // listeners asking for main are posted once more by the notify helper.
                    obs = obs.observeOn(AndroidSchedulers.mainThread());

                    Subscription subscription = obs.subscribe(new Observer<PubSubData>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // Listeners are looked up when the event arrives, so whoever last
                            // called subscribe for the topic is the one notified.
                            callWampResultListenersOnFailure(throwable.getMessage(), subscribers.get(topic));
                            subscriptions.remove(topic);
                        }

                        @Override
                        public void onNext(PubSubData pubSubData) {
                            callWampResultListenersOnSuccess(pubSubData.keywordArguments(), subscribers.get(topic));
                        }
                    });

                    // This stored handle is what isSubscribedToTopic reports and what unsubscribe
                    // stops.
                    subscriptions.put(topic, subscription);
                }

                @Override
                public void onFailure(final String message) {
                    if (listener.isListenOnMainThread()) {
                        // always call callbacks on main if requested so
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(message);
                            }
                        });
                    } else {
                        listener.onFailure(message);
                    }
                }
            });
        }
    }

    /**
     * Stops the local subscription and forgets every listener of the topic; for a topic never
     * subscribed only the listener removal has effect.
     */
    public void unsubscribe(final String topic) {
        Subscription subscription = subscriptions.get(topic);
        if (subscription != null) {
            subscription.unsubscribe();
            subscriptions.remove(topic);
        }

        subscribers.remove(topic);
    }

    /**
     * Registers pri/subscriber/<user guid> so the server can invoke this client; needs a user in
     * the session, which a successful authenticateWamp has just stored. Each request's keyword
     * arguments go to the RPC request listeners.
     */
    final void registerRPCwithWampServer() {
        final String procedureName = String.format("pri/subscriber/%s", Session.getInstance().get(Session.Entity.Type.USER).getGuid());

        Observable<Request> obs = wampClient.registerProcedure(procedureName);

        Subscription subscription = obs.subscribe(
                new Action1<Request>() {
                    @Override
                    public void call(Request req) {
                        callWampResultListenersOnSuccess(req.keywordArguments(), rpcRequestListeners);
                    }

                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        callWampResultListenersOnFailure(throwable.getMessage(), rpcRequestListeners);
                        // Dropping the handle on error leaves no record of the procedure until the
                        // next connection registers it again.
                        procedures.remove(procedureName);
                    }
                });

        procedures.put(procedureName, subscription);
    }

    /**
     * Only live subscribers get the state; unsubscribed ones are removed through the iterator so
     * the loop can carry on.
     */
    final void emitCurrentState(
            ConnectionState state
    ) {
        if (connectionStateSubscribers != null) {
            Iterator<Subscriber<? super ConnectionState>> iterator = connectionStateSubscribers.iterator();
            Subscriber<? super ConnectionState> subscriber;
            while (iterator.hasNext()) {
                subscriber = iterator.next();
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(state);
                } else {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Each subscription only adds the subscriber to the list: no current value is replayed, so it
     * hears only later changes, and this class never completes it.
     */
    public Observable<ConnectionState> getConnectionState() {
        return Observable.create(new Observable.OnSubscribe<ConnectionState>() {
            @Override
            public void call(Subscriber<? super ConnectionState> subscriber) {
                if (connectionStateSubscribers == null) {
                    connectionStateSubscribers = new ArrayList<>();
                }

                connectionStateSubscribers.add(subscriber);
            }
        });
    }

    /**
     * CONNECTING covers both opening the transport and waiting for the auth reply.
     */
    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED,
        CONNECTING
    }

}
