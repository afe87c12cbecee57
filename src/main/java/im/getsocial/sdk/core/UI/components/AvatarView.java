/*
 * Shows a user avatar at a square size of 36 scaled by the configuration, using Picasso to fetch,
 * resize and transform remote images. Every instance starts with the same placeholder, built once
 * from the configured default bitmap, and loadFromUrl reuses it while a download is pending.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.util.AvatarTransformation;

import com.squareup.picasso.Picasso;

public class AvatarView extends ImageView {
  /**
   * Created by the first constructor call and shared by every later instance.
   */
  private static BitmapDrawable defaultAvatarDrawable;

  private static final Bitmap defaultAvatar = GetSocial.getConfiguration().getBitmap("avatar.default-image");

  public AvatarView(Context context) {
    super(context);
    if (defaultAvatarDrawable == null) {
      defaultAvatarDrawable = new BitmapDrawable(getResources(), generatePlaceholder(defaultAvatar, getAvatarWidth(), getAvatarHeight()));
    }
    setImageBitmap(defaultAvatarDrawable.getBitmap());
  }

  public static int getAvatarWidth() {
    return GetSocial.getConfiguration().scaleHardcodedValue(36);
  }

  public static int getAvatarHeight() {
    return GetSocial.getConfiguration().scaleHardcodedValue(36);
  }

  public static Bitmap generatePlaceholder(Bitmap bitmap, int width, int height) {
    return new AvatarTransformation().transform(Bitmap.createScaledBitmap(bitmap, width, height, true));
  }

  public void loadFromUrl(String url) {
    // Cancelling first stops an earlier, slower request for this view from replacing the new
    // image.
    Picasso.with(getContext()).cancelRequest(this);
    Picasso.with(getContext()).load(url).placeholder(AvatarView.defaultAvatarDrawable).resize(getAvatarWidth(), getAvatarHeight()).transform(new AvatarTransformation()).into(this);
  }
}
