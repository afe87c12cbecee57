/*
 * Checks that a ViewBuilder subclass shows its content view in a dialog, that next() replaces it
 * with another view, and that each back press goes back one view until the dialog itself closes.
 * The Builder subclass keeps the first view it hands to the listener so the test can check it
 * after show(). preInit has to run before show(), and the main looper is idled so the dialog work
 * that show() posts actually runs.
 */
package im.getsocial.sdk.core.UI;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;

import im.getsocial.sdk.core.SubsystemHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewBuilderTest {
    /**
     * Hands its view to the listener at once and keeps it in first, so the test can reach the view
     * that show() displayed.
     */
    static class Builder extends ViewBuilder {
        ContentView first;

        @Override
        protected void getContentView(Context context, OnContentViewListener listener) {
            first = new ContentView(context);
            listener.onContentView(first);
        }
    }

    @Test
    public void showOpensTheViewNextPushesAndBackPopsUntilTheDialogCloses() {
        SubsystemHelper.preInit(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Builder builder = new Builder();
        builder.show();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(builder.first.isShown());

        ContentView second = new ContentView(activity);
        // After next(), only the new view is visible; the first view stays behind it for back to
        // bring back.
        builder.first.next(second);
        assertTrue(second.isShown());
        assertFalse(builder.first.isShown());

        pressBack(dialog);
        assertTrue(builder.first.isShown());
        assertFalse(second.isShown());

        pressBack(dialog);
        assertFalse(dialog.isShowing());
    }

    /**
     * Sends a full down and up pair because a dialog handles back on key up after tracking the key
     * down. The looper is idled so any posted pop or dismissal runs before the next assertion.
     */
    private static void pressBack(Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
