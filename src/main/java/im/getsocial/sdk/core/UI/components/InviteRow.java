/*
 * Lays out a list row for an invite option, with a 48 by 48 scaled image on the left and a styled
 * title to its right. The placeholder drawable is built once from the configured bitmap and shared
 * by all rows. setTitle replaces the text, and setImageUrl loads a remote image into the fixed
 * image box.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import im.getsocial.sdk.core.GetSocial;

import com.squareup.picasso.Picasso;

public class InviteRow extends RelativeLayout {
  /**
   * The ids let the title's RIGHT_OF rule find the image view inside this RelativeLayout.
   */
  private final int AVATAR_ID = 101;

  private final int TITLE_ID = 104;
  private static final Bitmap DEFAULT_INVITE = GetSocial.getConfiguration().getBitmap("invite-provider-placeholder.bg-image");
  private static BitmapDrawable defaultInviteDrawable;
  private MultiTextView title;
  private ImageView image;

  public InviteRow(Context context) {
    super(context);

    if (defaultInviteDrawable == null) {
      defaultInviteDrawable = new BitmapDrawable(getResources(), DEFAULT_INVITE);
    }
    // AbsListView params, since the row is placed inside a list view.
    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    setLayoutParams(lp);
    setMinimumHeight(GetSocial.getConfiguration().scaleHardcodedValue(64));
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            GetSocial.getConfiguration().scaleHardcodedValue(48),
            GetSocial.getConfiguration().scaleHardcodedValue(48));
    // A scaled 10 on every side puts the title 68 scaled units (10 + 48 + 10) from the row's left
    // edge.
    params.setMargins(
            GetSocial.getConfiguration().scaleHardcodedValue(10),
            GetSocial.getConfiguration().scaleHardcodedValue(10),
            GetSocial.getConfiguration().scaleHardcodedValue(10),
            GetSocial.getConfiguration().scaleHardcodedValue(10));
    image = new ImageView(getContext());
    image.setId(AVATAR_ID);
    image.setLayoutParams(params);
    addView(image);

    params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    title = new MultiTextView(getContext());
    title.setLayoutParams(params);
    title.setId(TITLE_ID);
    title.setGravity(Gravity.LEFT);
    addView(title);
  }

  public void setTitle(String text) {
    // Clearing first makes each call replace the title instead of appending words to it.
    title.clear();
    title.addText(text, GetSocial.getConfiguration().getTextStyle("entity-name.text-style"));
  }

  public void setImageUrl(String url) {
    Picasso.with(getContext()).cancelRequest(image);
    // The resize target is the image's own layout size, which is the scaled 48 by 48 set in the
    // constructor.
    Picasso.with(getContext()).load(url).placeholder(InviteRow.defaultInviteDrawable).resize(image.getLayoutParams().width, image.getLayoutParams().height).into(image);
  }
}
