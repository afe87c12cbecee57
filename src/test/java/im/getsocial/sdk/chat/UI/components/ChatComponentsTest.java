/*
 * Robolectric tests of how chat widgets format timestamps and size the presence badge. The
 * timestamp tests drive ChatListRow and ChatRow with times relative to now or to local midnight,
 * then match the text against a digit pattern or a string from Localisation, so they don't depend
 * on the exact wording of a language. The badge test checks that the badge size comes from the
 * configured text size, and that it stays the same when the presence becomes unknown.
 */
package im.getsocial.sdk.chat.UI.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatComponentsTest {
    /**
     * Milliseconds in 24 hours: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void chatListRowShowsTimeTodayYesterdayOrDate() {
        ChatListRow row = new ChatListRow(context);
        TextView timestamp = row.findViewById(ChatListRow.TIMESTAMP_ID);
        long now = System.currentTimeMillis();

        // The current time shows as two-digit hour and minute, one day back shows as the localised
        // yesterday string, and ten days back shows as a day number followed by one word. A date
        // of -1 shows empty text.
        row.setDate(now);
        assertTrue(timestamp.getText().toString(), timestamp.getText().toString().matches("\\d\\d:\\d\\d"));
        row.setDate(now - DAY);
        assertEquals(Localisation.getLanguageStrings().TimestampYesterday, timestamp.getText().toString());
        row.setDate(now - 10 * DAY);
        assertTrue(timestamp.getText().toString(), timestamp.getText().toString().matches("\\d{1,2} \\S+"));
        row.setDate(-1);
        assertEquals("", timestamp.getText().toString());
    }

    @Test
    public void timestampsCountDaysInTheLocalTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // GMT+14:00 puts local midnight far from UTC midnight, so rows that counted days in UTC
        // would put the two instants below on the wrong days.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
        try {
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            // One minute after and one minute before local midnight: the first must read as a time
            // today and the second as yesterday.
            long today = midnight.getTimeInMillis() + 60000, yesterday = midnight.getTimeInMillis() - 60000;
            ChatListRow listRow = new ChatListRow(context);
            TextView listTime = listRow.findViewById(ChatListRow.TIMESTAMP_ID);
            ChatRow row = new ChatRow(context);
            // View id 3 of ChatRow holds its timestamp text.
            TextView rowTime = row.findViewById(3);

            listRow.setDate(today);
            row.setDate(null, today);
            assertTrue(listTime.getText() + " " + rowTime.getText(), listTime.getText().toString().matches("\\d\\d:\\d\\d") && rowTime.getText().toString().matches("\\d\\d:\\d\\d"));
            listRow.setDate(yesterday);
            row.setDate(null, yesterday);
            assertEquals(Localisation.getLanguageStrings().TimestampYesterday, listTime.getText().toString());
            // ChatRow's text only has to end with its own yesterday string, so other text may come
            // before it.
            assertTrue(rowTime.getText().toString(), rowTime.getText().toString().endsWith(Localisation.getLanguageStrings().ChatViewTimestampYesterday));
        } finally {
            // Restores the JVM default zone so that later tests run in the zone they started with.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void presenceBadgeIsSizedFromTheTextAndKeptForUnknownPresence() {
        PresenceView presenceView = new PresenceView(context);
        ImageView badge = (ImageView) presenceView.getChildAt(0);
        TextView label = (TextView) presenceView.getChildAt(1);
        // The badge side comes from the configured presence text size; for 20 px text, (int)(20 ×
        // 0.7) = 14 px for both width and height.
        int textSize = GetSocial.getConfiguration().getTextStyle("presence-online.text-style").getTextSizeInPixels();

        presenceView.setPresence(InternalUser.PresenceType.ONLINE);
        assertEquals((int) (textSize * 0.7), badge.getLayoutParams().width);
        assertEquals((int) (textSize * 0.7), badge.getLayoutParams().height);
        assertEquals(Localisation.getLanguageStrings().PresenceOnline, label.getText().toString());

        // UNKNOWN clears the label but keeps the badge at the size set for the online state.
        presenceView.setPresence(InternalUser.PresenceType.UNKNOWN);
        assertEquals((int) (textSize * 0.7), badge.getLayoutParams().width);
        assertEquals("", label.getText().toString());
    }
}
