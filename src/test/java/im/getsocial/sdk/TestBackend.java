package im.getsocial.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import backend.BackendServer;

import com.google.gson.JsonParser;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.SubsystemHelper;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * One backend stand-in per Robolectric sandbox, with the SDK pointed at it and signed in as the
 * seed's Alice (u1001), as a host resuming her session would.
 */
public final class TestBackend {
    private static BackendServer server;

    private TestBackend() {
    }

    /** Starts the server once and signs in again whenever another test left the SDK elsewhere. */
    public static synchronized BackendServer start() {
        if (server == null) {
            server = new BackendServer();
            server.start();
        }
        Session.Entity user = Session.getInstance().get(Session.Entity.Type.USER);
        if (!server.getWampUrl().equals(GetSocial.WAMP_BASE_URL) || !GSWAMPClient.getInstance().isConnected()
                || user == null || !user.getGuid().equals("u1001")) {
            GSWAMPClient.getInstance().disconnect();
            GetSocial.WAMP_BASE_URL = server.getWampUrl();
            Session.getInstance().put(Session.Entity.Type.USER, "u1001", "alicesecret", null);
            GetSocial.getInstance().init(RuntimeEnvironment.getApplication(), "example-app");
            idleUntil(() -> GSWAMPClient.getInstance().isConnected());
        }
        GetSocial.API = server.getApiUrl();
        return server;
    }

    /** A guest in the stand-in's state as its auth makes one, with no avatar: u1009, "Guest". */
    public static String guest(BackendServer server) {
        synchronized (server.getRouter()) {
            if (server.getUser("u1009") == null) {
                server.getState().getAsJsonArray("users").add(JsonParser.parseString(
                        "{guid:'u1009',display_name:'Guest',avatar_url:'',secret:'guestsecret',identities:{},follows:[]}"));
            }
        }
        return "u1009";
    }

    /** A host activity that SubsystemHelper tracks. */
    public static Activity startActivity() {
        SubsystemHelper.preInit(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The first view of this type in the tree, depth first, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
