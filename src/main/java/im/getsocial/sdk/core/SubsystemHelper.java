/*
 * Runs setup that needs a Context once per application and keeps a weak pointer to the host's
 * current activity. preInit records an Activity context. For an application context not seen
 * before, it starts Internet tracking and registers lifecycle callbacks that keep the pointer
 * updated and post resume and pause events to the Bus. It then readies the advertising id client.
 * getCurrentActivity reads that pointer for code that must show UI, such as ViewBuilder.show.
 */
package im.getsocial.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.gms.AdvertisingIdClient;
import im.getsocial.sdk.core.util.Internet;

import java.lang.ref.WeakReference;

/**
 * Readies what needs a Context, once per application: connectivity tracking, the activity lifecycle
 * events on the Bus, and the advertising id fetch.
 */
public final class SubsystemHelper {
    /**
     * The application context already set up; comparing against it lets later preInit calls skip
     * the setup.
     */
    private static Context initialisedFor;
    /**
     * Weak so that a finished activity can still be garbage collected. It starts empty, so
     * getCurrentActivity returns null until an activity is known.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private SubsystemHelper() {
    }

    public static synchronized void preInit(Context context) {
        // This happens before the early return, so every preInit given an Activity updates the
        // current activity, even after setup is done.
        if (context instanceof Activity) {
            currentActivity = new WeakReference<>((Activity) context);
        }
        Context applicationContext = context.getApplicationContext();
        // Identity comparison: the same Application object means the callbacks below are already
        // registered, and registering them twice would post each event twice.
        if (applicationContext == initialisedFor) {
            return;
        }
        initialisedFor = applicationContext;
        Internet.init(applicationContext);
        ((Application) applicationContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = new WeakReference<>(activity);
                Bus.getInstance().post(Event.Type.ACTIVITY_ON_RESUME, activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Bus.getInstance().post(Event.Type.ACTIVITY_ON_PAUSE, activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Created as well as resumed activities are recorded, so an activity is known
                // before its first resume.
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when the destroyed activity is the recorded one, so destroying a
                // background activity keeps the current pointer.
                if (currentActivity.get() == activity) {
                    currentActivity.clear();
                }
            }
        });
        AdvertisingIdClient.getReady(applicationContext);
    }

    /**
     * The host's activity last created or resumed, or null.
     */
    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }
}
