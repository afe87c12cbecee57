/*
 * Builds one row of the chat list as a RelativeLayout: avatar on the left, the name and a one-line
 * last message stacked to its right, a time label pinned to the right edge, a presence panel under
 * the message and a divider along the bottom. The constructor lays out every child once, and the
 * setters only change content, so a caller fills a row by calling setUsername, setLastMessage,
 * setDate, setAvatar and setPresence. setDate takes its day count from ChatRow.localDaysAgo, so
 * this list and the chat view agree on what today and yesterday mean.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatListRow extends RelativeLayout {

  /**
   * These IDs exist so the RelativeLayout rules below can place children against each other;
   * changing one means changing every rule that refers to it.
   */
  public static final int AVATAR_ID = 100;
  public static final int TAG_ID = 101;
  public static final int LAST_MESSAGE_ID = 102;
  public static final int TIMESTAMP_ID = 103;
  public static final int PRESENCE_PANEL_ID = 104;

  private TextView tag;
  private TextView lastMessage;
  private TextView timeStamp;
  private AvatarView avatar;
  private PresenceView presenceView;


  public ChatListRow(Context context) {
    super(context);

    setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    LayoutParams avatarParams = new LayoutParams(AvatarView.getAvatarWidth(), AvatarView.getAvatarHeight());
    avatarParams.setMargins(GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(10));

    avatar = new AvatarView(context);
    avatar.setId(AVATAR_ID);
    avatar.setLayoutParams(avatarParams);
    addView(avatar);

    LayoutParams tagParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    tagParams.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
    // The name is bounded on the right by the timestamp so a long name cannot run under the time;
    // RelativeLayout resolves this rule at layout time, so it works even though the timestamp view
    // is added later.
    tagParams.addRule(RelativeLayout.LEFT_OF, TIMESTAMP_ID);
    tagParams.topMargin = GetSocial.getConfiguration().scaleHardcodedValue(10);

    tag = new TextView(context);
    tag.setId(TAG_ID);
    tag.setLayoutParams(tagParams);
    tag.setMaxLines(1);
    Utilities.setTextStyle(tag, GetSocial.getConfiguration().getTextStyle("entity-name.text-style"));
    addView(tag);

    LayoutParams lastMessageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lastMessageParams.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
    lastMessageParams.addRule(RelativeLayout.BELOW, TAG_ID);

    lastMessage = new TextView(context);
    Utilities.setTextStyle(lastMessage, GetSocial.getConfiguration().getTextStyle("content.text-style"));
    lastMessage.setId(LAST_MESSAGE_ID);
    lastMessage.setLayoutParams(lastMessageParams);
    lastMessage.setIncludeFontPadding(false);
    lastMessage.setSingleLine();
    lastMessage.setEllipsize(TextUtils.TruncateAt.END);
    lastMessage.setContentDescription("Last Message");
    addView(lastMessage);

    LayoutParams timeStampParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    timeStampParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    timeStampParams.topMargin = GetSocial.getConfiguration().scaleHardcodedValue(16);
    timeStampParams.rightMargin = GetSocial.getConfiguration().scaleHardcodedValue(10);

    timeStamp = new TextView(context);
    Utilities.setTextStyle(timeStamp, GetSocial.getConfiguration().getTextStyle("timestamp.text-style"));
    timeStamp.setId(TIMESTAMP_ID);
    timeStamp.setLayoutParams(timeStampParams);
    timeStamp.setContentDescription("Time Stamp");
    addView(timeStamp);

    LayoutParams presenceParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    presenceParams.addRule(RIGHT_OF, AVATAR_ID);
    // The presence panel hangs under the last message, and its bottom margin is what leaves space
    // between the row's content and the divider.
    presenceParams.addRule(BELOW, LAST_MESSAGE_ID);
    presenceParams.bottomMargin = GetSocial.getConfiguration().scaleHardcodedValue(10);
    presenceView = new PresenceView(context);
    presenceView.setLayoutParams(presenceParams);
    presenceView.setId(PRESENCE_PANEL_ID);
    addView(presenceView);

    LayoutParams bottomDivider = new LayoutParams(LayoutParams.MATCH_PARENT, GetSocial.getConfiguration().getDimension("divider.height"));
    // The divider's height comes from configuration, and pinning it to the bottom keeps it under
    // whatever height the row ends up with.
    bottomDivider.addRule(ALIGN_PARENT_BOTTOM);

    View view = new View(getContext());
    view.setLayoutParams(bottomDivider);
    view.setBackgroundColor(GetSocial.getConfiguration().getColor("divider.bg-color"));
    addView(view);
  }

  public void setUsername(String userName) {
    tag.setText(userName);
  }

  public void setLastMessage(String message) {
    lastMessage.setText(message);
  }

  public void setDate(long timestampMilliSec) {
    // A timestamp of -1 marks "no date" and clears the label instead of formatting the instant one
    // millisecond before the epoch.
    if (timestampMilliSec == -1) {
      timeStamp.setText("");
      return;
    }
    long daysAgo = ChatRow.localDaysAgo(timestampMilliSec);
    // The day counts are in the device's time zone. For example, at 00:30 local time a message sent
    // at 23:50 the day before gives 1 and shows "yesterday". A future timestamp gives a negative
    // count and falls to the date format.
    if (daysAgo == 0) {
      // HH is the 24-hour clock, so a message at 9:05 in the evening shows as "21:05" in any
      // locale.
      SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
      timeStamp.setText(format.format(new Date(timestampMilliSec)));
    } else if (daysAgo == 1) {
      timeStamp.setText(Localisation.getLanguageStrings().TimestampYesterday);
    } else {
      // "d LLL" gives an unpadded day and the stand-alone short month, for example "3 Mar" in an
      // English locale; no year is shown, so dates a year apart look the same.
      SimpleDateFormat format = new SimpleDateFormat("d LLL", Locale.getDefault());
      timeStamp.setText(format.format(new Date(timestampMilliSec)));
    }
  }

  public void setAvatar(String url) {
    // A null or empty URL skips loading and leaves the avatar as this call found it.
    if (!TextUtils.isEmpty(url)) {
      avatar.loadFromUrl(url);
    }
  }

  public void setPresence(InternalUser.PresenceType presenceType) {
    presenceView.setPresence(presenceType);
  }

  public void setAvatarClickListener(OnClickListener listener) {
    avatar.setOnClickListener(listener);
  }
}
