/*
 * Draws a user's presence as a small badge image followed by a label, both vertically centred in a
 * relative layout. setPresence looks up the text style and badge drawable for the given type in
 * the GetSocial configuration, resizes the badge to match the text size, and sets the label from
 * InternalUser.Presence.getPresenceText.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.TextStyle;
import im.getsocial.sdk.core.resources.entities.InternalUser;

public class PresenceView extends RelativeLayout
{
    /**
     * Fixed ids let the text's RIGHT_OF rule refer to the image; they only need to be unique
     * within this layout.
     */
    private final static int ID_PRESENCE_IMAGE_VIEW = 10;
    private final static int ID_PRESENCE_TEXT_VIEW = 11;

    /**
     * Set once when the class is first used, so the GetSocial configuration must be available by
     * then.
     */
    private static final int BADGE_SIZE = GetSocial.getConfiguration().scaleHardcodedValue(4.0f);
    private TextView presenceTextView;
    private ImageView presenceImageView;

    public PresenceView(Context context)
    {
        super(context);

        presenceImageView = new ImageView(context);
        presenceTextView = new TextView(context);

        // Starting badge size, kept until setPresence supplies a text style to scale from.
        LayoutParams imageViewParams = new LayoutParams(BADGE_SIZE, BADGE_SIZE);
        imageViewParams.addRule(CENTER_VERTICAL);
        presenceImageView.setLayoutParams(imageViewParams);
        presenceImageView.setId(ID_PRESENCE_IMAGE_VIEW);
        addView(presenceImageView);

        LayoutParams textViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textViewParams.addRule(CENTER_VERTICAL);
        presenceTextView.setId(ID_PRESENCE_TEXT_VIEW);
        textViewParams.addRule(RIGHT_OF, ID_PRESENCE_IMAGE_VIEW);
        // Gap between badge and label, scaled from 3 hardcoded units like the badge size.
        textViewParams.leftMargin = GetSocial.getConfiguration().scaleHardcodedValue(3.0f);
        presenceTextView.setLayoutParams(textViewParams);
        // Dropping font padding keeps the label's visual centre level with the centred badge.
        presenceTextView.setIncludeFontPadding(false);
        addView(presenceTextView);
    }

    public void setPresence(InternalUser.PresenceType presenceType)
    {
        TextStyle textStyle = null;
        // A type other than ONLINE or OFFLINE matches no case: the style and image stay as they
        // were, the badge is not resized, and only the label changes.
        switch (presenceType)
        {
            case ONLINE:
                textStyle = GetSocial.getConfiguration().getTextStyle("presence-online.text-style");
                // Declared here and reused by the OFFLINE case, since all cases of a switch share
                // one scope.
                Drawable drawable = GetSocial.getConfiguration().getDrawable("presence-online.bg-image");
                Utilities.setTextStyle(presenceTextView, textStyle);
                presenceImageView.setImageDrawable(drawable);
                break;
            case OFFLINE:
                textStyle = GetSocial.getConfiguration().getTextStyle("presence-offline.text-style");
                drawable = GetSocial.getConfiguration().getDrawable("presence-offline.bg-image");
                Utilities.setTextStyle(presenceTextView, textStyle);
                presenceImageView.setImageDrawable(drawable);
                break;
        }

        if (textStyle != null)
        {
            // scale the badge with the presence text size
            int badgeSize = (int) (textStyle.getTextSizeInPixels() * 0.7);
            // Example: a 20 px text size gives a 14 px badge; 15 px gives 10.5, truncated to 10.
            // The new params replace the old ones, so CENTER_VERTICAL has to be added again.
            LayoutParams imageViewParams = new LayoutParams(badgeSize, badgeSize);
            imageViewParams.addRule(CENTER_VERTICAL);
            presenceImageView.setLayoutParams(imageViewParams);
        }

        String presenceText = InternalUser.Presence.getPresenceText(presenceType);
        presenceTextView.setText(presenceText);
    }
}
