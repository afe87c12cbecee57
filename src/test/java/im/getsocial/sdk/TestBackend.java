package im.getsocial.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import backend.BackendServer;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.SubsystemHelper;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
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

    public static synchronized BackendServer start() {
        if (server == null) {
            server = new BackendServer();
            server.start();
            GetSocial.API = server.getApiUrl();
            GetSocial.WAMP_BASE_URL = server.getWampUrl();
            Session.getInstance().put(Session.Entity.Type.USER, "u1001", "alicesecret", null);
            GetSocial.getInstance().init(RuntimeEnvironment.getApplication(), "example-app");
            idleUntil(() -> GSWAMPClient.getInstance().isConnected());
        }
        return server;
    }

    /**
     * A host activity that SubsystemHelper tracks: it registers once per process, and each test
     * has a new Application.
     */
    public static Activity startActivity() throws ReflectiveOperationException {
        Field initialised = SubsystemHelper.class.getDeclaredField("initialised");
        initialised.setAccessible(true);
        initialised.set(null, false);
        SubsystemHelper.preInit(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(Activity.class).setup().get();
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
