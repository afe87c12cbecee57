/*
 * Immutable value object built by Configuration.getTextStyle and cached there per key, so many
 * views may share one instance. The text size is a rounded whole pixel count. The stroke values
 * are stored as floats but are already rounded when they come from Configuration.
 */
package im.getsocial.sdk.core.configuration;

import android.graphics.Typeface;

/**
 * A text style from the configuration: typeface, size and colour, and an optional stroke drawn
 * behind the text. Sizes and offsets are in pixels, already scaled by the display density.
 */
public class TextStyle {
    private final Typeface typeface;
    private final int textSizeInPixels;
    private final int textColor;
    /**
     * An ARGB colour int, with zero alpha when the configuration gives no stroke colour.
     */
    private final int strokeColor;
    /**
     * 0 when the configuration gives none.
     */
    private final float strokeSize;
    /**
     * Pixel offsets of the stroke. Each is 0 when the configuration gives none.
     */
    private final float strokeXOffset;
    private final float strokeYOffset;

    public TextStyle(Typeface typeface, int textSizeInPixels, int textColor, int strokeColor, float strokeSize, float strokeXOffset, float strokeYOffset) {
        this.typeface = typeface;
        this.textSizeInPixels = textSizeInPixels;
        this.textColor = textColor;
        this.strokeColor = strokeColor;
        this.strokeSize = strokeSize;
        this.strokeXOffset = strokeXOffset;
        this.strokeYOffset = strokeYOffset;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public int getTextSizeInPixels() {
        return textSizeInPixels;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeSize() {
        return strokeSize;
    }

    public float getStrokeXOffset() {
        return strokeXOffset;
    }

    public float getStrokeYOffset() {
        return strokeYOffset;
    }
}
