/*
 * Background thread that runs the blocking advertising id lookup, publishes the result on
 * AdvertisingIdClient, and then calls back every listener queued before ready was set.
 */
package im.getsocial.sdk.core.gms;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

final class AdvertisingIdFetchThread extends Thread {
    final Context context;

    AdvertisingIdFetchThread(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        AdvertisingIdClient.info = AdvertisingIdClient.getAdvertisingIdInfo(context);

        List<AdvertisingIdClient.OnReadyListener> listeners;
        synchronized (AdvertisingIdClient.ready) {
            AdvertisingIdClient.ready.set(true);
            // The list is snapshotted inside the lock so listeners run outside it, on this thread,
            // without blocking concurrent callWhenReady calls.
            listeners = new ArrayList<>(AdvertisingIdClient.onReadyListeners);
        }

        for (AdvertisingIdClient.OnReadyListener listener : listeners) {
            listener.onReady(AdvertisingIdClient.info);
        }
    }
}
