/*
 * Draws one message in a chat conversation: a text bubble inside a frame, the sender's avatar
 * beside it and a line under it with the author and time. updateMessageView must run before the
 * row is shown, because it is the only place that sets the bubble background, the side the bubble
 * sits on and where the date line goes; it restyles only on the first call or when the side
 * changes. setMessage, setDate and setAvatar then fill in the content, and localDaysAgo also
 * supplies the day count for the chat list's rows.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.chat.ChatMessage;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.UI.drawable.NinePatchDrawable;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.CompatibilityManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChatRow extends RelativeLayout {
  private static final int ID_AVATAR = 1;
  private static final int ID_MESSAGE = 2;
  private static final int ID_DATE = 3;
  /**
   * Read once when the class is loaded, so the configuration must be ready before the first row is
   * created.
   */
  private static final Bitmap DEFAULT_AVATAR = GetSocial.getConfiguration().getBitmap("avatar.default-image");
  private static BitmapDrawable defaultAvatarDrawable;
  private AvatarView avatar;
  private FrameLayout frameLayout;
  private TextView messageTextView;
  private TextView dateView;
  private boolean isMine;
  private boolean isMineWasCalled;

  public ChatRow(Context context) {
    super(context);
    // The drawable is built on the first construction and then shared by every later row.
    if (defaultAvatarDrawable == null) {
      defaultAvatarDrawable = new BitmapDrawable(getResources(), DEFAULT_AVATAR);
    }
    setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    LayoutParams avatarParams = new LayoutParams(AvatarView.getAvatarWidth(), AvatarView.getAvatarHeight());
    avatarParams.setMargins(GetSocial.getConfiguration().scaleHardcodedValue(10), 0, 0, 0);
    // Rules on ID_MESSAGE resolve against this layout's own children, which means the frame: the
    // text view carrying the same ID sits inside the frame and is not a sibling.
    avatarParams.addRule(RelativeLayout.ALIGN_BOTTOM, ID_MESSAGE);


    avatar = new AvatarView(context);
    avatar.setId(ID_AVATAR);
    avatar.setLayoutParams(avatarParams);
    addView(avatar);

    frameLayout = new FrameLayout(getContext());
    frameLayout.setId(ID_MESSAGE);
    // The frame is given the same LayoutParams object as the avatar; updateMessageView later
    // replaces the frame's params with its own.
    frameLayout.setLayoutParams(avatarParams);
    addView(frameLayout);

    LayoutParams messageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    messageParams.setMargins(GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(5));
    messageParams.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR);

    messageTextView = new TextView(context);
    // This base style is overridden by the side-specific style that updateMessageView applies.
    Utilities.setTextStyle(messageTextView, GetSocial.getConfiguration().getTextStyle("content.text-style"));
    messageTextView.setId(ID_MESSAGE);
    messageTextView.setLayoutParams(messageParams);
    frameLayout.addView(messageTextView);

    dateView = new TextView(context);
    Utilities.setTextStyle(dateView, GetSocial.getConfiguration().getTextStyle("timestamp.text-style"));
    dateView.setId(ID_DATE);
    dateView.setPadding(GetSocial.getConfiguration().scaleHardcodedValue(1), GetSocial.getConfiguration().scaleHardcodedValue(1), GetSocial.getConfiguration().scaleHardcodedValue(1), GetSocial.getConfiguration().scaleHardcodedValue(1));
    // The date label gets no layout params here; its position comes only from updateMessageView.
    addView(dateView);
  }

  public void updateMessageView(boolean isMine) {
    // Restyles on the first call or when the side flips. Example: calls with true, true, false
    // apply the mine style on the first, skip the second, and switch to the their style on the
    // third; a skipped call still records the value and requests layout.
    if ((!isMineWasCalled && isMine) || (!this.isMine && isMine)) {
      // My message
      setGravity(Gravity.RIGHT);
      NinePatchDrawable drawable = NinePatchDrawable.createNinePatchWithCapInsets(getResources(), GetSocial.getConfiguration(), "my-chat-message.bg-image-normal", "my-chat-message.bg-image-normal-insets");
      CompatibilityManager.viewSetBackground(messageTextView, drawable);

      Rect textInset = GetSocial.getConfiguration().getInsets("my-chat-message.text-insets");
      messageTextView.setPadding(textInset.left, textInset.top,
          textInset.right, textInset.bottom);


      Utilities.setTextStyle(messageTextView, GetSocial.getConfiguration().getTextStyle("my-chat-message.text-style"));

      // Own messages show no avatar; the bubble aligns to the right edge and the date sits under
      // it, right-aligned with the frame.
      avatar.setVisibility(GONE);

      LayoutParams messageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      messageParams.setMargins(GetSocial.getConfiguration().scaleHardcodedValue(8), GetSocial.getConfiguration().scaleHardcodedValue(4),
          GetSocial.getConfiguration().scaleHardcodedValue(8), 0);
      messageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

      frameLayout.setLayoutParams(messageParams);

      LayoutParams dateParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      dateParams.setMargins(GetSocial.getConfiguration().scaleHardcodedValue(12), GetSocial.getConfiguration().scaleHardcodedValue(2),
          GetSocial.getConfiguration().scaleHardcodedValue(8), GetSocial.getConfiguration().scaleHardcodedValue(4));
      dateParams.addRule(ALIGN_PARENT_RIGHT);
      dateParams.addRule(BELOW, ID_MESSAGE);
      dateParams.addRule(ALIGN_RIGHT, ID_MESSAGE);

      dateView.setLayoutParams(dateParams);

    } else if ((!isMineWasCalled && !isMine) || (this.isMine && !isMine)) {
      // Their message
      setGravity(Gravity.LEFT);
      NinePatchDrawable drawable = NinePatchDrawable.createNinePatchWithCapInsets(getResources(), GetSocial.getConfiguration(), "their-chat-message.bg-image-normal", "their-chat-message.bg-image-normal-insets");
      CompatibilityManager.viewSetBackground(messageTextView, drawable);
      Rect textInset = GetSocial.getConfiguration().getInsets("their-chat-message.text-insets");
      messageTextView.setPadding(textInset.left, textInset.top,
          textInset.right, textInset.bottom);

      Utilities.setTextStyle(messageTextView, GetSocial.getConfiguration().getTextStyle("their-chat-message.text-style"));
      // The avatar is made visible again here because a row switched from mine to theirs would
      // otherwise keep it hidden.
      avatar.setVisibility(VISIBLE);

      LayoutParams messageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      messageParams.setMargins(GetSocial.getConfiguration().scaleHardcodedValue(8), GetSocial.getConfiguration().scaleHardcodedValue(4),
          GetSocial.getConfiguration().scaleHardcodedValue(8), 0);
      messageParams.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR);

      frameLayout.setLayoutParams(messageParams);

      LayoutParams dateParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      dateParams.setMargins(GetSocial.getConfiguration().scaleHardcodedValue(8), GetSocial.getConfiguration().scaleHardcodedValue(2),
          GetSocial.getConfiguration().scaleHardcodedValue(12), GetSocial.getConfiguration().scaleHardcodedValue(4));
      dateParams.addRule(RIGHT_OF, ID_AVATAR);
      dateParams.addRule(BELOW, ID_MESSAGE);
      dateParams.addRule(ALIGN_LEFT, ID_MESSAGE);

      dateView.setLayoutParams(dateParams);

    }
    // Recorded after the branches so the next call compares against the side just applied.
    isMineWasCalled = true;
    this.isMine = isMine;

    requestLayout();
  }

  public void setAvatar(String avatarImagePath) {
    // Unlike the chat list's row, the path is passed on without an empty check.
    avatar.loadFromUrl(avatarImagePath);
  }

  public void setMessage(final ChatMessage message) {
    messageTextView.setVisibility(VISIBLE);
    // Only "text" messages show their own content; other non-system types show the
    // unsupported-type string, and a non-text system message leaves whatever text the view already
    // had.
    if (message.getType().equals("text")) {
      setText(((ChatMessage.TextContent) message.getContent()).getMessage());
    } else if (!message.isSystem()) {
      setText(Localisation.getLanguageStrings().UnsupportedMessageType);
    }
  }

  /**
   * Difference in whole local days between now and time (86400000 ms per day, each time shifted
   * by its zone offset); the chat list's rows count days the same way.
   */
  static long localDaysAgo(long time) {
    long now = System.currentTimeMillis();
    TimeZone zone = TimeZone.getDefault();
    // Each time is shifted by the offset in force at that instant before being divided into days,
    // so both are counted on the local calendar. Example at UTC+2: now 00:30 local (22:30 UTC) and
    // time 23:50 local the day before (21:50 UTC) share a UTC day, but once shifted they fall on
    // consecutive days and give 1.
    return (now + zone.getOffset(now)) / 86400000L - (time + zone.getOffset(time)) / 86400000L;
  }

  public void setDate(String authorName, long time) {
    String result;
    long daysAgo = localDaysAgo(time);
    // In an English locale the results look like "09:15" for the same local day, "09:15,  " plus the
    // yesterday string (two spaces) for the day before, and "09:15, 3 Mar" for anything else.
    if (daysAgo == 0) {
      SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
      result = format.format(new Date(time));
    } else if (daysAgo == 1) {
      SimpleDateFormat hourAndMinuteFormat = new SimpleDateFormat("HH:mm, ", Locale.getDefault());
      result = hourAndMinuteFormat.format(new Date(time));
      String yesterday = Localisation.getLanguageStrings().ChatViewTimestampYesterday;
      result += " " + yesterday;
    } else {
      SimpleDateFormat format = new SimpleDateFormat("HH:mm, d LLL", Locale.getDefault());
      result = format.format(new Date(time));
    }

    // A null author shows the time alone; otherwise the name comes first, as in "name, 09:15".
    if (authorName == null) {
      dateView.setText(result);
    } else {
      dateView.setText(authorName + ", " + result);
    }
  }

  private void setText(String string) {
    messageTextView.setText(string);
  }

  public void setAvatarClickListener(View.OnClickListener listener) {
    avatar.setOnClickListener(listener);
  }

  public void setAvatarLongClickListener(View.OnLongClickListener listener) {
    avatar.setOnLongClickListener(listener);
  }
}
