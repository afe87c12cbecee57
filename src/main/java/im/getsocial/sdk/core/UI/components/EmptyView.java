/*
 * Builds a vertical, centred stack of an image, a title and a body text, styled from the
 * configuration; the setters only fill in content and can be called in any order after
 * construction.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;

/**
 * A placeholder for a screen with nothing to show: an image, a title and a text, centred.
 */
public class EmptyView extends LinearLayout {
  private ImageView image;
  private TextView title;
  private TextView text;

  public EmptyView(Context context) {
    super(context);
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);
    // One scaled base spacing: the sides get all of it, the title's top half and the text's top a
    // quarter, with integer division; for example, a scaled 20 gives 20, 10 and 5.
    int margin = GetSocial.getConfiguration().scaleHardcodedValue(20);

    image = new ImageView(context);
    // Wraps its content, so it takes no space until a bitmap is set.
    addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    title = new TextView(context);
    title.setGravity(Gravity.CENTER);
    Utilities.setTextStyle(title, GetSocial.getConfiguration().getTextStyle("entity-name.text-style"));
    LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    titleParams.setMargins(margin, margin / 2, margin, 0);
    addView(title, titleParams);

    text = new TextView(context);
    text.setGravity(Gravity.CENTER);
    Utilities.setTextStyle(text, GetSocial.getConfiguration().getTextStyle("content.text-style"));
    LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    textParams.setMargins(margin, margin / 4, margin, 0);
    addView(text, textParams);
  }

  public void setEmptyImage(Bitmap bitmap) {
    image.setImageBitmap(bitmap);
  }

  public void setEmptyTitle(String emptyTitle) {
    title.setText(emptyTitle);
  }

  public void setEmptyText(String emptyText) {
    text.setText(emptyText);
  }
}
