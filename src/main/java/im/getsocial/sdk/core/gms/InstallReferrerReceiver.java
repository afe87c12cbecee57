/*
 * Handles the install referrer broadcast by reading the referrer extra. A referrer that contains
 * apps.facebook.com starts a deferred app link data fetch, whose completion handler does nothing.
 * Any other referrer is reported as a TrackInstall operation, but only once the advertising id
 * fetch has finished. onIntentReceived is public and static, so the same path can be driven
 * without a broadcast.
 */
package im.getsocial.sdk.core.gms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import im.getsocial.sdk.core.SubsystemHelper;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.TrackInstall;
import im.getsocial.sdk.core.util.AppLinkData;
import im.getsocial.sdk.core.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {
    final static String TAG = InstallReferrerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        onIntentReceived(context, intent);
    }

    public static void onIntentReceived(final Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Missing extras or a missing key only log. A present key whose value is null still
        // proceeds, and isFacebookReferrer treats null as non-Facebook.
        if (extras != null && extras.containsKey("referrer")) {
            final String referrer = extras.getString("referrer");
            Log.d(TAG, "Referrer found: %s, is from Facebook: %s", referrer, isFacebookReferrer(referrer));
            if (isFacebookReferrer(referrer)) {
                // Facebook referrers are resolved through deferred app link data instead
                AppLinkData.fetchDeferredAppLinkData(context, new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    }
                });
            } else {
                // preInit runs first, and tracking is deferred through callWhenReady. The install
                // is sent either immediately or later, on the advertising id fetch thread.
                SubsystemHelper.preInit(context);
                AdvertisingIdClient.callWhenReady(new AdvertisingIdClient.OnReadyListener() {
                    @Override
                    public void onReady(AdvertisingIdClient.Info info) {
                        trackAppInstall(referrer);
                    }
                });
            }
        } else {
            Log.d(TAG, "No referrer found");
        }
    }

    private static boolean isFacebookReferrer(String referrerUrl) {
        return referrerUrl != null && referrerUrl.contains("apps.facebook.com");
    }

    /**
     * Wraps the referrer in a new TrackInstall and hands it to the shared OperationHandler
     * instance.
     */
    static void trackAppInstall(String referrerUrl) {
        TrackInstall operation = new TrackInstall();
        operation.referrer = referrerUrl;
        OperationHandler.getInstance().sendOperation(operation);
    }
}
