/*
 * Robolectric tests that measure and draw widgets with native graphics: line wrapping and the line
 * limit of MultiTextView, and the exact colours a ChatListRow paints when it has no avatar image.
 */
package im.getsocial.sdk.chat.UI.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.MultiTextView;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComponentsDrawingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void multiTextViewWrapsAtSpacesAndShrinksToMaxLines() {
        MultiTextView view = new MultiTextView(context);
        view.addText("alpha beta gamma delta", GetSocial.getConfiguration().getTextStyle("content.text-style"));
        // A 2000 px width fits the whole text on one line, giving the reference single-line
        // height.
        view.measure(MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        int oneLine = view.getMeasuredHeight();
        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // Three quarters of the text's natural unwrapped width can't hold all four words, so the
        // text must break at a space onto exactly two lines, twice the single-line height.
        int narrow = MeasureSpec.makeMeasureSpec(view.getMeasuredWidth() * 3 / 4, MeasureSpec.EXACTLY);

        view.measure(narrow, MeasureSpec.UNSPECIFIED);
        assertEquals(2 * oneLine, view.getMeasuredHeight());

        view.setMaxLines(1);
        view.measure(narrow, MeasureSpec.UNSPECIFIED);
        // With one line allowed at the narrow width, the view shrinks the text instead of wrapping
        // it, so the height drops below that of one full line.
        assertTrue(view.getMeasuredHeight() + " < " + oneLine, view.getMeasuredHeight() < oneLine);
    }

    @Test
    public void chatListRowDrawsThePlaceholderArt() {
        ChatListRow row = new ChatListRow(context);
        row.setUsername("Alice");
        row.setLastMessage("See you");
        row.setPresence(InternalUser.PresenceType.ONLINE);
        row.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));

        // No avatar image is set, so the avatar must show in its fallback colour; the badge and
        // the divider are also found only by their exact colours.
        assertTrue("avatar", contains(bitmap, 0xFF90A4AE));
        assertTrue("online badge", contains(bitmap, 0xFF4CAF50));
        assertTrue("divider", contains(bitmap, 0xFFE0E0E0));
    }

    /**
     * Scans the pixels row by row and stops at the first exact ARGB match, so antialiased edges
     * never count; only fully painted areas of that colour do.
     */
    private static boolean contains(Bitmap bitmap, int colour) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }
}
