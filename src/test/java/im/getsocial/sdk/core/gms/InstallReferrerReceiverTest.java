/*
 * Sends install-referrer broadcasts to InstallReferrerReceiver while the in-process test backend
 * runs, and checks that exactly one install record reaches the backend's "installs" state with the
 * referrer and the advertising id. Before broadcasting, the test waits until the SDK's
 * AdvertisingIdClient has cached the same id that the Play services client returns, because the
 * record is compared with that id. Installs are counted before and after, so records already in
 * the state do not affect the result.
 */
package im.getsocial.sdk.core.gms;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import backend.BackendServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {
    private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    @Test
    public void referrerBroadcastRecordsTheInstallWithTheAdvertisingId() {
        BackendServer server = TestBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new InstallReferrerReceiver(), new IntentFilter(INSTALL_REFERRER));
        int before = installs(server).size();
        // This application's id, once the fetch that the SDK's start begins has run.
        im.getsocial.sdk.core.SubsystemHelper.preInit(app);
        String id = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        TestBackend.idleUntil(() -> AdvertisingIdClient.getAdvertisingIdInfo() != null
                && id.equals(AdvertisingIdClient.getAdvertisingIdInfo().getId()));

        // The assertions below expect exactly one new install, carrying the plain utm referrer. So
        // the first broadcast (a URL referrer) and the second (no "referrer" extra) must not add a
        // record.
        app.sendBroadcast(new Intent(INSTALL_REFERRER).putExtra("referrer", "https://apps.facebook.com/example"));
        app.sendBroadcast(new Intent(INSTALL_REFERRER));
        app.sendBroadcast(new Intent(INSTALL_REFERRER).putExtra("referrer", "utm_source=store&utm_campaign=spring"));
        // This waits only until at least one new install appears. The size check below then tells
        // one record from several.
        TestBackend.idleUntil(() -> installs(server).size() > before);

        JsonArray installs = installs(server);
        assertEquals(before + 1, installs.size());
        JsonObject install = installs.get(before).getAsJsonObject();
        assertEquals("utm_source=store&utm_campaign=spring", install.get("referrer").getAsString());
        assertEquals(id, install.get("advertising_id").getAsString());
        assertEquals(false, install.get("limit_ad_tracking").getAsBoolean());
    }

    /**
     * The backend guards its whole state with the router's monitor. Copying under that lock gives
     * a snapshot that request handlers on other threads cannot change while the test reads it.
     */
    private static JsonArray installs(BackendServer server) {
        synchronized (server.getRouter()) {
            return server.getState().getAsJsonArray("installs").deepCopy();
        }
    }
}
