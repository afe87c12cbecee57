/*
 * Robolectric tests for two chat row widgets: the typing-status row, checked for its summary text
 * and for hiding itself once each status times out, and the message row, checked for how it styles
 * the user's own messages and other users' messages. The status part expects the row to start
 * threads whose names begin with pool-, and expects them to end once the row is detached.
 * waitUntil alternates real sleeps with advancing the paused main looper, so that both background
 * work and posted UI work can progress. drawn renders a view at a fixed width into a bitmap so
 * that exact colours can be looked up.
 */
package im.getsocial.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import im.getsocial.sdk.chat.UI.components.ChatRow;
import im.getsocial.sdk.chat.UI.components.ChatStatusRow;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRowsTest {
    /**
     * One activity per test instance; the status row is later set as its content view, and
     * replacing that content detaches the row again.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void statusRowNamesTheTypistsAndHidesOnceTheirStatusExpired() throws InterruptedException {
        List<ChatMessage> typists = new ArrayList<>();
        // Expected text after each typist is added, indexed by list size minus one. The empty
        // entry at four typists means that count is not checked. With five typists three are named
        // and the rest counted: 5 - 3 = 2 others.
        String[] expected = {"A is typing", "A and B are typing", "A, B and C are typing", "", "A, B, C and 2 others are typing"};
        ChatStatusRow row = new ChatStatusRow(activity);
        for (String name : new String[]{"A", "B", "C", "D", "E"}) {
            // Timeout 0 is fine here because these messages only feed getStatusText and are never
            // added to the row.
            typists.add(status(name, 0));
            if (!expected[typists.size() - 1].isEmpty()) {
                assertEquals(expected[typists.size() - 1], row.getStatusText(typists));
            }
        }

        // Snapshot of the live threads before the row starts timing out statuses, so the final
        // check only looks at threads created afterward.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A timeout of 1 makes the status expire quickly, and the row must turn visible at once,
        // even before it is attached.
        row.addStatus(status("A", 1));
        assertEquals(View.VISIBLE, row.getVisibility());
        // The row is attached after addStatus, and the wait that follows needs the row to hide on
        // its own.
        activity.setContentView(row);
        waitUntil(() -> row.getVisibility() == View.GONE);
        // A second status after the first has expired must show the row again, so hiding does not
        // stop later updates.
        row.addStatus(status("B", 1));
        assertEquals(View.VISIBLE, row.getVisibility());
        waitUntil(() -> row.getVisibility() == View.GONE);

        // Replacing the content detaches the row; the test then waits until every new thread named
        // with the pool- prefix has ended, so detaching must release what the row started.
        activity.setContentView(new View(activity));
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")));
    }

    /**
     * Polls up to 250 times, each step sleeping 20 ms of wall time and advancing the main looper
     * by 20 ms, which is about five seconds at most. The final assert fails the test if the
     * condition never held.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void chatRowStylesMineAndTheirsAndDrawsTheirBubbles() {
        ChatRow row = new ChatRow(activity);
        ChatMessage message = new ChatMessage("m1", new Date(), new InternalUser("u1", "A", null, null));
        message.setType("text");
        message.setContent(new ChatMessage.TextContent("Hello"));
        row.setMessage(message);
        // The message text is the first child of the group with id 2; ids 1 and 2 are the row's
        // own numeric view ids.
        TextView text = (TextView) ((ViewGroup) row.findViewById(2)).getChildAt(0);

        // With true, view 1 is hidden and the text takes the expected colour. The rendered row
        // must contain the first bubble colour.
        row.updateMessageView(true);
        assertEquals(View.GONE, row.findViewById(1).getVisibility());
        assertEquals(0xFFFFFFFF, text.getCurrentTextColor());
        assertTrue("my bubble", drawn(row).contains(0xFF1E88E5));

        row.updateMessageView(false);
        // With false, view 1 shows again and the text colour changes. The pixels must include the
        // other bubble colour and the default avatar colour, since the sender was built without an
        // avatar.
        assertEquals(View.VISIBLE, row.findViewById(1).getVisibility());
        assertEquals(0xFF212121, text.getCurrentTextColor());
        List<Integer> pixels = drawn(row);
        assertTrue("their bubble", pixels.contains(0xFFE0E0E0));
        assertTrue("default avatar", pixels.contains(0xFF90A4AE));
    }

    /**
     * Builds a status message whose id, user id and name are all the given name; status code 2 and
     * the timeout go into StatusContent as given.
     */
    static ChatMessage status(String name, int timeout) {
        ChatMessage message = new ChatMessage(name, new Date(), new InternalUser(name, name, null, null));
        message.setType("status");
        message.setContent(new ChatMessage.StatusContent(2, timeout));
        return message;
    }

    static List<Integer> drawn(View view) {
        // Measures at exactly 320 px wide with unbounded height, lays out at that size and draws
        // into an ARGB bitmap. The pixels are returned boxed so that contains can look up one
        // exact colour.
        view.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        List<Integer> list = new ArrayList<>();
        for (int pixel : pixels) {
            list.add(pixel);
        }
        return list;
    }
}
