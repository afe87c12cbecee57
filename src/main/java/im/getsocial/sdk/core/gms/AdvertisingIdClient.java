/*
 * Fetches the Google Play services advertising id and limit-ad-tracking flag by reflection,
 * looking the class up by name at run time. getReady starts a background fetch thread, which
 * stores the result in info, sets ready and notifies the queued listeners. callWhenReady either
 * queues a listener or calls it at once. Both sides lock on ready, so a listener is never queued
 * after the fetch thread has copied the queue.
 */
package im.getsocial.sdk.core.gms;

import android.content.Context;

import im.getsocial.sdk.core.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdvertisingIdClient {
    public interface OnReadyListener {
        void onReady(Info info);
    }

    public static class Info {
        String id = "";
        boolean isLAT = false;

        Info() {
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return isLAT;
        }

        @Override
        public String toString() {
            return "{id: \"" + id + "\", isLAT: " + isLAT + "}";
        }
    }

    /**
     * Null until the fetch thread assigns it, and the no-argument getAdvertisingIdInfo returns it
     * unchanged.
     */
    static Info info;
    static final AtomicBoolean ready = new AtomicBoolean(false);
    static final ArrayList<OnReadyListener> onReadyListeners = new ArrayList<>();

    public static void getReady(Context context) {
        new AdvertisingIdFetchThread(context).start();
    }

    public static void callWhenReady(OnReadyListener listener) {
        // Testing ready and adding to the list under the same lock the fetch thread holds while it
        // sets ready and copies the list means each listener is either copied or called directly.
        synchronized (ready) {
            if (!ready.get()) {
                onReadyListeners.add(listener);
            } else {
                // Runs on the caller's thread, unlike queued listeners, which run on the fetch
                // thread.
                listener.onReady(info);
            }
        }
    }

    public static Info getAdvertisingIdInfo() {
        return info;
    }

    /**
     * Blocking lookup. For the four caught reflection failures it logs and returns an Info with an
     * empty id and isLAT false, so the result is not null in those cases.
     */
    static Info getAdvertisingIdInfo(Context context) {
        final Info result = new Info();

        try {
            Class c = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method m = c.getMethod("getAdvertisingIdInfo", Context.class);
            // Null receiver because the target method is static, and the application context is
            // passed rather than the given context.
            Object infoObject = m.invoke(null, context.getApplicationContext());

            Method methodGetId = infoObject.getClass().getMethod("getId");
            result.id = (String) methodGetId.invoke(infoObject);

            Method methodIsLimitAdTrackingEnabled = infoObject.getClass().getMethod("isLimitAdTrackingEnabled");
            result.isLAT = (boolean) methodIsLimitAdTrackingEnabled.invoke(infoObject);
        } catch (InvocationTargetException e) {
            Log.e("AdvertisingIdClient", e, "");
        } catch (IllegalAccessException e) {
            Log.e("AdvertisingIdClient", e, "");
        } catch (ClassNotFoundException e) {
            Log.e("AdvertisingIdClient", e, "");
        } catch (NoSuchMethodException e) {
            Log.e("AdvertisingIdClient", e, "");
        }

        return result;
    }
}
