/*
 * Builds a pressable button from two configured nine-patch images and keeps a label centred on it.
 * The pressed image is registered before the catch-all normal one, because a StateListDrawable
 * shows the first state set that matches. The label's TextView copies the button's pressed state,
 * and every state change re-pads the label so it shifts by the y-offset for that state.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.drawable.NinePatchDrawable;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.TextStyle;
import im.getsocial.sdk.core.util.CompatibilityManager;

/**
 * A button drawn from configuration images: one nine-patch for the normal and one for the pressed
 * state, each with its cap insets. The text moves down by its y-offset for the state shown.
 */
public class AssetButton extends FrameLayout {
  /**
   * The label view; it also carries the state-dependent background.
   */
  private TextView button;
  /**
   * Pixels the label moves down while not pressed; a negative value moves it up.
   */
  private int textYOffsetNormal;
  private int textYOffsetPressed;

  public AssetButton(Context context, String bgNormal, String bgNormalInsets, String bgPressed, String bgPressedInsets) {
    super(context);
    StateListDrawable background = new StateListDrawable();
    // Listed first: the empty state set added next matches every state, so any state added after
    // it would never be shown.
    background.addState(new int[]{android.R.attr.state_pressed}, NinePatchDrawable.createNinePatchWithCapInsets(getResources(), GetSocial.getConfiguration(), bgPressed, bgPressedInsets));
    background.addState(new int[0], NinePatchDrawable.createNinePatchWithCapInsets(getResources(), GetSocial.getConfiguration(), bgNormal, bgNormalInsets));

    button = new TextView(context);
    button.setGravity(Gravity.CENTER);
    button.setMaxLines(1);
    button.setEllipsize(TextUtils.TruncateAt.END);
    // The image follows this view's pressed state, so the whole button area reacts to a touch.
    button.setDuplicateParentStateEnabled(true);
    CompatibilityManager.viewSetBackground(button, background);
    addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    // Makes the frame take touches and enter the pressed state that the label copies.
    setClickable(true);
  }

  public void setTextStyle(TextStyle textStyle) {
    Utilities.setTextStyle(button, textStyle);
  }

  public void setTextYOffsets(int normal, int pressed) {
    textYOffsetNormal = normal;
    textYOffsetPressed = pressed;
    refreshTextOffset();
  }

  public void setText(String text) {
    button.setText(text);
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    refreshTextOffset();
  }

  private void refreshTextOffset() {
    // Called from the super constructor too, before the text view exists.
    if (button == null) {
      return;
    }
    // The text is centred, so padding one side by twice the offset moves it by the offset.
    int offset = isPressed() ? textYOffsetPressed : textYOffsetNormal;
    // Example: offset 3 gives top padding 6 and bottom 0, so the centred text sits 3 lower; offset
    // -2 gives bottom padding 4, so it sits 2 higher.
    button.setPadding(0, Math.max(offset, 0) * 2, 0, Math.max(-offset, 0) * 2);
  }
}
