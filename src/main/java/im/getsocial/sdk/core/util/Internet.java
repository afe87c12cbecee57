package im.getsocial.sdk.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the device's connectivity from the system's connectivity broadcasts and tells listeners
 * when it changes.
 */
public final class Internet {
    private static final List<OnInternetIsConnectedChangedListener> listeners = new ArrayList<>();
    private static Context context;
    private static ConnectivityManager connectivityManager;
    private static Boolean lastConnected;

    private Internet() {
    }

    public static synchronized void init(Context applicationContext) {
        if (context == applicationContext) {
            return;
        }
        context = applicationContext;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        lastConnected = isConnected();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectivityChanged();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * True until init has been given a Context, since nothing can be known before.
     */
    public static boolean isConnected() {
        if (connectivityManager == null) {
            return true;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static synchronized void addOnIsConnectedChangedListener(OnInternetIsConnectedChangedListener listener) {
        listeners.add(listener);
    }

    static void onConnectivityChanged() {
        boolean connected = isConnected();
        List<OnInternetIsConnectedChangedListener> copy;
        synchronized (Internet.class) {
            if (lastConnected != null && lastConnected == connected) {
                return;
            }
            lastConnected = connected;
            copy = new ArrayList<>(listeners);
        }
        for (OnInternetIsConnectedChangedListener listener : copy) {
            listener.onChange(connected);
        }
    }

    public interface OnInternetIsConnectedChangedListener {
        void onChange(boolean isConnected);
    }
}
