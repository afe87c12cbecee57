/*
 * Runs the GSWAMPClient singleton against a real BackendServer, started once per class, whose WAMP
 * URL replaces GetSocial.WAMP_BASE_URL. Every test starts signed in, because signIn disconnects,
 * reinitialises with the app key and waits for a connection. Listener callbacks arrive off the
 * test thread, so they append to a synchronised results list. await() idles the main looper and
 * polls until a condition holds or 20 seconds pass. Tests remove each result once they have
 * checked it, so the next await sees only new output.
 */
package im.getsocial.sdk.core.communication.wamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import backend.BackendServer;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import rx.Subscription;

@RunWith(RobolectricTestRunner.class)
public class GSWAMPClientTest {
    /**
     * Static so that one server serves every test; the client singleton also keeps its connection
     * from one test to the next.
     */
    static BackendServer server;
    final GSWAMPClient client = GSWAMPClient.getInstance();
    /**
     * Listener callbacks add to this list from other threads, hence the synchronised wrapper.
     */
    final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startServer() {
        server = new BackendServer();
        server.start();
        GetSocial.WAMP_BASE_URL = server.getWampUrl();
    }

    @AfterClass
    public static void stopServer() {
        GSWAMPClient.getInstance().disconnect();
        server.stop();
    }

    @Before
    public void signIn() {
        // Disconnects first so that init starts a new sign-in, even if an earlier test left the
        // client connected.
        client.disconnect();
        GetSocial.getInstance().init(RuntimeEnvironment.getApplication(), "example-app");
        await(client::isConnected);
    }

    @Test
    public void connectSignsInAndEmitsConnectingThenConnected() {
        client.disconnect();
        List<GSWAMPClient.ConnectionState> states = Collections.synchronizedList(new ArrayList<GSWAMPClient.ConnectionState>());
        // Subscribing after the disconnect captures only the states of this connect, which must be
        // exactly CONNECTING and then CONNECTED.
        Subscription subscription = client.getConnectionState().subscribe(states::add);
        client.connect(connectionListener());
        await(() -> !results.isEmpty());
        subscription.unsubscribe();

        assertEquals("connected", results.get(0));
        assertEquals(Arrays.asList(GSWAMPClient.ConnectionState.CONNECTING, GSWAMPClient.ConnectionState.CONNECTED), states);
        // Signing in fills the session with the app app1 and with a user the server knows.
        assertEquals("app1", Session.getInstance().get(Session.Entity.Type.APP).getGuid());
        assertNotNull(server.getUser(Session.getInstance().get(Session.Entity.Type.USER).getGuid()));
    }

    @Test
    public void signsInAgainAsTheSameUserAndARefusedAuthFailsTheConnect() {
        String guid = Session.getInstance().get(Session.Entity.Type.USER).getGuid();
        client.disconnect();
        client.connect(connectionListener());
        await(() -> !results.isEmpty());
        assertEquals("connected", results.remove(0));
        assertEquals(guid, Session.getInstance().get(Session.Entity.Type.USER).getGuid());

        client.disconnect();
        // Reinitialising with a key the server does not know makes connect fail with the
        // not_authorized error and leaves the state DISCONNECTED.
        GetSocial.getInstance().init(RuntimeEnvironment.getApplication(), "unknown-app");
        client.connect(connectionListener());
        await(() -> !results.isEmpty());
        assertEquals("wamp.error.not_authorized", results.remove(0));
        assertEquals(GSWAMPClient.ConnectionState.DISCONNECTED, client.currentState);

        // Points the client at a port with nothing listening, which gives the "Could not connect"
        // failure. The finally block restores the server's URL so later tests can sign in.
        GetSocial.WAMP_BASE_URL = "ws://127.0.0.1:" + closedPort() + "/";
        try {
            client.connect(connectionListener());
            await(() -> !results.isEmpty());
            assertEquals("Could not connect", results.get(0));
        } finally {
            GetSocial.WAMP_BASE_URL = server.getWampUrl();
        }
    }

    @Test
    public void callsSubscribesAndHearsTheServersCalls() {
        // Registers a procedure that returns its keyword arguments, so the result equals the
        // object sent.
        server.getRouter().provide("test/echo", (caller, kwargs) -> kwargs);
        JsonObject ping = new JsonObject();
        ping.addProperty("ping", 1);
        WAMPResultListener listener = resultListener();
        client.callRPC("test/echo", ping, listener);
        await(() -> !results.isEmpty());
        assertEquals("{\"ping\":1}", results.remove(0));

        client.subscribe("room/t1", listener);
        await(() -> client.isSubscribedToTopic("room/t1"));
        // Publishing on a topic the client has subscribed to delivers the event back to the same
        // listener.
        client.publish("room/t1", ping, new WAMPResultListener(true));
        await(() -> !results.isEmpty());
        assertEquals("{\"ping\":1}", results.remove(0));

        // The server calls the client on the per-user procedure named from the session's guid, and
        // the registered request listener receives the arguments.
        client.addWampRPCRequestListener(listener);
        String guid = Session.getInstance().get(Session.Entity.Type.USER).getGuid();
        JsonObject invitation = new JsonObject();
        invitation.addProperty("topic", "p:room");
        synchronized (server.getRouter()) {
            server.getRouter().callClient("pri/subscriber/" + guid, invitation);
        }
        await(() -> !results.isEmpty());
        assertEquals("{\"topic\":\"p:room\"}", results.get(0));
        client.removeWampRPCRequestListener(listener);
    }

    @Test
    public void backgroundDisconnectsForegroundAndConnectivityReconnect() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        List<GSWAMPClient.ConnectionState> states = Collections.synchronizedList(new ArrayList<GSWAMPClient.ConnectionState>());
        Subscription subscription = client.getConnectionState().subscribe(states::add);
        // Pausing the only activity must disconnect the client, and resuming it must reconnect.
        activity.pause();
        await(() -> !client.isConnected());
        subscription.unsubscribe();
        assertTrue(states.toString(), states.contains(GSWAMPClient.ConnectionState.DISCONNECTED));
        activity.resume();
        await(client::isConnected);

        Application application = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports no network and broadcasts the change, then disconnects and restores Wi-Fi with a
        // second broadcast. This checks that the connectivity broadcast alone brings the client
        // back.
        shadowOf(manager).setActiveNetworkInfo(null);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> true);
        client.disconnect();
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(client::isConnected);
    }

    /** A loopback port that nothing listens on. */
    static int closedPort() {
        // Port 0 makes the system pick a free port. The socket closes when the try block ends, so
        // nothing listens on that port afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Records "connected" on success, or the failure message exactly as given.
     */
    WAMPConnectionListener connectionListener() {
        return new WAMPConnectionListener(true) {
            @Override
            public void onSuccess() {
                results.add("connected");
            }

            @Override
            public void onFailure(String message) {
                results.add(message);
            }
        };
    }

    /**
     * Records the result as its JSON text on success, or "failed" on failure.
     */
    WAMPResultListener resultListener() {
        return new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject result) {
                results.add(String.valueOf(result));
            }

            @Override
            public void onFailure(String message) {
                results.add("failed");
            }
        };
    }

    /**
     * Each pass runs main-looper tasks due in the next 50 ms of looper time, then sleeps 20 ms of
     * real time so network threads can progress. The condition is checked only after the first
     * pass, so await(() -> true) drains pending work once. The wait fails after 20 seconds of real
     * time.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        } while (!condition.getAsBoolean());
    }
}
