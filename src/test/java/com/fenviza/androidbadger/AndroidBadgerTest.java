package com.fenviza.androidbadger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidBadgerTest {
    private static final String COUNTER_CHANGED = "com.anddoes.launcher.COUNTER_CHANGED";

    @Test
    public void unityBadgeNumberReachesTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName own = new ComponentName(app, "com.example.game.UnityActivity");
        packages.addActivityIfNotPresent(own);
        packages.addIntentFilterForActivity(own, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
        ComponentName launcher = new ComponentName("com.anddoes.launcher", "com.anddoes.launcher.Launcher");
        packages.addActivityIfNotPresent(launcher);
        packages.addIntentFilterForActivity(launcher, filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT));
        ComponentName receiver = new ComponentName("com.anddoes.launcher", "com.anddoes.launcher.CounterReceiver");
        packages.addReceiverIfNotPresent(receiver);
        packages.addIntentFilterForReceiver(receiver, filter(COUNTER_CHANGED));

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidBadger.SetBadgeNumber(5);

        Intent sent = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (COUNTER_CHANGED.equals(intent.getAction())) {
                sent = intent;
            }
        }
        assertEquals(5, sent.getIntExtra("count", -1));
        assertEquals(app.getPackageName(), sent.getStringExtra("package"));
    }

    private static IntentFilter filter(String action, String... categories) {
        IntentFilter filter = new IntentFilter(action);
        for (String category : categories) {
            filter.addCategory(category);
        }
        return filter;
    }
}
