/*
 * Drives the user-list screen through the host's action-permission hook, the invite listener and
 * the observer. Every callback is recorded as a string in events, so one final comparison checks
 * both which callbacks fired and their order. A second test measures and draws the MultiTextView
 * used for the invite row's title with native graphics. It checks that a remeasure ignores an
 * earlier narrow pass and that bottom gravity puts the glyphs in the lower half. tearDown clears
 * the listeners set on the shared GetSocial instance so they cannot leak into other tests.
 */
package im.getsocial.sdk.core.UI.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import im.getsocial.sdk.TestBackend;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.UI.components.MultiTextView;
import im.getsocial.sdk.core.configuration.TextStyle;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserListViewBuilderTest {
    /**
     * Each test method gets a new instance, so this list starts empty for every test.
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        GetSocial.getInstance().setOnActionPerformListener(null);
        GetSocial.getInstance().setOnInviteButtonClickListener(null);
    }

    @Test
    public void followingListOpensWhenAllowedAndReportsPicksInvitesAndClose() {
        TestBackend.start();
        TestBackend.startActivity();
        UserListViewBuilder.UserListObserver observer = new UserListViewBuilder.UserListObserver() {
            @Override
            public void onUserSelected(User user) {
                events.add("selected " + user.getGuid() + " " + user.getDisplayName());
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }
        };
        GetSocial.getInstance().setOnInviteButtonClickListener(source -> events.add("invite " + source));

        // This first hook records the action it is asked about and refuses it, so show() must open
        // no dialog. Comparing the latest dialog before and after the call proves that.
        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> {
            events.add("ask " + action);
            finalizer.finalize(false);
        });
        Dialog before = ShadowDialog.getLatestDialog();
        UserListViewBuilder.construct(observer).show();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, ShadowDialog.getLatestDialog());

        // Allowing the action lets the second show() open a new dialog. The test then waits for
        // the list adapter to load its three rows.
        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> finalizer.finalize(true));
        UserListViewBuilder.construct(observer).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        ListView list = TestBackend.find(dialog.getWindow().getDecorView(), ListView.class);
        TestBackend.idleUntil(() -> list.getAdapter().getCount() == 3);

        // Going by the expected events, clicking row 0 fires the invite listener with ChatRoomList
        // as the source, and clicking row 2 reports user u1003 to the observer.
        list.getAdapter().getView(0, null, list).performClick();
        list.getAdapter().getView(2, null, list).performClick();
        // Back on the open list reaches the observer as onCancel, which is the last expected
        // event.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[ask OPEN_FRIENDS_LIST, invite " + PluginUtils.Source.ChatRoomList + ", selected u1003 Carol, cancel]", events.toString());
    }

    /** The invite row's title is a MultiTextView. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void titleTextMeasuresFromItsOwnSizeEachTimeAndKeepsToTheBottom() {
        // Both views get the same text and style. shrunk is first measured at 40 pixels with one
        // line, then at the ample width, and must end up as wide as fresh. This shows the width
        // comes from the current spec and not from the earlier narrow pass.
        TextStyle style = GetSocial.getConfiguration().getTextStyle("entity-name.text-style");
        MultiTextView fresh = new MultiTextView(RuntimeEnvironment.getApplication());
        MultiTextView shrunk = new MultiTextView(RuntimeEnvironment.getApplication());
        fresh.addText("Invite your friends", style);
        shrunk.addText("Invite your friends", style);
        shrunk.setMaxLines(1);
        int ample = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        fresh.measure(ample, View.MeasureSpec.UNSPECIFIED);
        shrunk.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        shrunk.measure(ample, View.MeasureSpec.UNSPECIFIED);
        assertEquals(fresh.getMeasuredWidth(), shrunk.getMeasuredWidth());

        // At an exact 200 by 200 size with bottom gravity, the first drawn row must fall between
        // 101 and 199, that is, in the lower half.
        fresh.setGravity(Gravity.BOTTOM);
        int exactly = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        fresh.measure(exactly, exactly);
        fresh.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        fresh.draw(new Canvas(bitmap));
        // A new ARGB_8888 bitmap has every pixel set to 0, so the scan stops at the first row with
        // any drawn pixel. If nothing is drawn, top reaches 200 and the assertion fails.
        int top = 0;
        while (top < 200 && Arrays.stream(row(bitmap, top)).allMatch(pixel -> pixel == 0)) {
            top++;
        }
        assertTrue("text from row " + top, top > 100 && top < 200);
    }

    /**
     * Reads one full-width row of pixels at y as packed ARGB ints.
     */
    private static int[] row(Bitmap bitmap, int y) {
        int[] pixels = new int[bitmap.getWidth()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
        return pixels;
    }
}
