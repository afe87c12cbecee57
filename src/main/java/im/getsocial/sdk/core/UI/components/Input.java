/*
 * Wraps an EditText in a vertical layout with an optional divider above it. The field's editor
 * action and every text change are forwarded to one OnSubmitListener, which is called without a
 * null check, so it must not be null. The host reads the text with getText, checks isPostEnabled
 * before posting and calls clear afterwards.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;

/**
 * A one-line text field with a placeholder. The keyboard's send action (or Enter) submits the
 * text to the listener; a divider can be shown along the top.
 */
public class Input extends LinearLayout {
  private View topDivider;
  private EditText editText;
  private OnSubmitListener onSubmitListener;

  public Input(Context context, String placeholder, OnSubmitListener onSubmitListener) {
    super(context);
    this.onSubmitListener = onSubmitListener;
    setOrientation(VERTICAL);

    topDivider = new View(context);
    topDivider.setBackgroundColor(GetSocial.getConfiguration().getColor("divider.bg-color"));
    // GONE rather than INVISIBLE, so the divider takes no height until showTopDivider is called.
    topDivider.setVisibility(GONE);
    addView(topDivider, new LayoutParams(LayoutParams.MATCH_PARENT, GetSocial.getConfiguration().getDimension("divider.height")));

    editText = new EditText(context);
    editText.setHint(placeholder);
    editText.setSingleLine();
    // Shows a send key on the keyboard; its action arrives as IME_ACTION_SEND below.
    editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
    Utilities.setTextStyle(editText, GetSocial.getConfiguration().getTextStyle("content.text-style"));
    LayoutParams editTextParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    int margin = GetSocial.getConfiguration().scaleHardcodedValue(8);
    editTextParams.setMargins(margin, margin / 2, margin, margin / 2);
    addView(editText, editTextParams);

    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Hardware Enter is matched only on key down, so one press submits once; the key-up event
        // falls through and returns false.
        if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
          Input.this.onSubmitListener.onSubmit(Input.this, getText());
          // True consumes the action, so the keyboard does not run its default handling for it.
          return true;
        }
        return false;
      }
    });
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Fires after every change, clear() included.
        Input.this.onSubmitListener.onTextChanged();
      }
    });
  }

  public String getText() {
    return editText.getText().toString();
  }

  public void clear() {
    editText.setText("");
  }

  /**
   * True while the field is enabled and holds more than blanks.
   */
  public boolean isPostEnabled() {
    // Example: "  " trims to an empty string and gives false, as does any text while the field is
    // disabled.
    return isEnabled() && getText().trim().length() > 0;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Disabling the layout does not disable its children, so the field is switched too.
    editText.setEnabled(enabled);
  }

  public void showTopDivider() {
    topDivider.setVisibility(VISIBLE);
  }

  public void setBackgroundConfiguration(Configuration configuration, String colorKey) {
    setBackgroundColor(configuration.getColor(colorKey));
  }

  public interface OnSubmitListener {
    void onSubmit(Input input, String text);

    void onTextChanged();
  }
}
