/*
 * Checks that AdvertisingIdClient gives out no Info until getReady has run for the application,
 * and that afterwards the same Info goes both to a listener queued with callWhenReady and to
 * getAdvertisingIdInfo. The test first clears the class's static ready flag, info and listener
 * list, so that a value left by an earlier run cannot satisfy the assertions.
 */
package im.getsocial.sdk.core.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {
    @Test
    public void listenersGetTheInstallsIdOnceReady() throws Exception {
        synchronized (AdvertisingIdClient.ready) {
            AdvertisingIdClient.ready.set(false);
            AdvertisingIdClient.info = null;
            AdvertisingIdClient.onReadyListeners.clear();
        }
        // The queue holds one Info. If poll below times out after ten seconds it returns null, and
        // the test then fails with a NullPointerException at info.getId().
        BlockingQueue<AdvertisingIdClient.Info> got = new ArrayBlockingQueue<>(1);
        AdvertisingIdClient.callWhenReady(got::add);
        // No Info exists before getReady, so callWhenReady must have queued the listener instead
        // of calling it at once.
        assertNull(AdvertisingIdClient.getAdvertisingIdInfo());

        AdvertisingIdClient.getReady(RuntimeEnvironment.getApplication());
        AdvertisingIdClient.Info info = got.poll(10, TimeUnit.SECONDS);

        assertTrue(info.getId().length() > 0);
        assertEquals(info.getId(), AdvertisingIdClient.getAdvertisingIdInfo().getId());
    }
}
