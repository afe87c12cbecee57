/*
 * Static helpers: a hex SHA-1 of a string, and applying a configured TextStyle to a TextView; the
 * class cannot be instantiated.
 */
package im.getsocial.sdk.core;

import android.util.TypedValue;
import android.widget.TextView;

import im.getsocial.sdk.core.configuration.TextStyle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utilities {
    private Utilities() {
    }

    /**
     * Lower-case hex SHA-1 of the UTF-8 bytes.
     */
    public static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints each byte as two digits, negative ones as their unsigned value, so
                // the 20-byte digest gives 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is required on every Java platform, so this is not expected; it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Applies the style's typeface, pixel size and colour; a stroke shows as a shadow of the
     * stroke's size, offset and colour.
     */
    public static void setTextStyle(TextView textView, TextStyle textStyle) {
        textView.setTypeface(textStyle.getTypeface());
        // Pixel unit, so the size is not scaled again by the display density.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textStyle.getTextSizeInPixels());
        textView.setTextColor(textStyle.getTextColor());
        if (textStyle.getStrokeSize() > 0) {
            textView.setShadowLayer(textStyle.getStrokeSize(), textStyle.getStrokeXOffset(), textStyle.getStrokeYOffset(), textStyle.getStrokeColor());
        } else {
            // Clears any shadow left from an earlier style on a reused view.
            textView.setShadowLayer(0, 0, 0, 0);
        }
    }
}
