/*
 * Reads the bundled JSON once, in load, and turns its entries into Android values on request.
 * Bitmaps and text styles are built on first request and kept per key in maps guarded by the
 * instance lock, so later calls return the same object. Dimensions, colours and insets are worked
 * out again on every call. Every getter goes through get, so an unknown key throws
 * IllegalArgumentException instead of returning null. All scaling uses the DisplayMetrics captured
 * at construction.
 */
package im.getsocial.sdk.core.configuration;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.util.GsonHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The look of the SDK's screens, read from configuration.json beside this class: one entry per
 * key. Images name a PNG in the images folder beside it, drawn for a 160 dpi display; colours are
 * "#AARRGGBB"; dimensions, insets [left, top, right, bottom] and text sizes are in dp. Everything
 * handed out is scaled by the display density.
 */
public class Configuration {
    private static final String TAG = Configuration.class.getSimpleName();

    /**
     * The parsed root object of the configuration, read but never changed.
     */
    private final JsonObject entries;
    private final DisplayMetrics displayMetrics;
    /**
     * Per-key caches, touched only inside synchronized methods.
     */
    private final Map<String, Bitmap> bitmaps = new HashMap<>();
    private final Map<String, TextStyle> textStyles = new HashMap<>();

    Configuration(JsonObject entries, DisplayMetrics displayMetrics) {
        this.entries = entries;
        this.displayMetrics = displayMetrics;
    }

    /**
     * The configuration shipped with the SDK, for the system's display.
     */
    public static Configuration load() {
        try (Reader reader = new InputStreamReader(Configuration.class.getResourceAsStream("configuration.json"), StandardCharsets.UTF_8)) {
            return new Configuration(GsonHelper.getGson().fromJson(reader, JsonObject.class), Resources.getSystem().getDisplayMetrics());
        } catch (IOException e) {
            throw new IllegalStateException("configuration.json could not be read", e);
        }
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel: 12 dp at density 1.5 gives 18, and
     * 0.3 dp at density 1 gives 0.
     */
    public int scaleHardcodedValue(float value) {
        return Math.round(value * displayMetrics.density);
    }

    public synchronized Bitmap getBitmap(String key) {
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The decoder scales the image from 160 dpi to the display's dpi, so a 48 px image
            // becomes 144 px on a 480 dpi display.
            options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            options.inTargetDensity = displayMetrics.densityDpi;
            // A mutable bitmap is never handed back as its own scaled copy, so the avatar
            // placeholder's transformation can recycle its copy and leave this one intact.
            options.inMutable = true;
            // get throws for an unknown key before any stream is opened. The IOException can only
            // come from closing the stream.
            try (InputStream stream = Configuration.class.getResourceAsStream("images/" + get(key).getAsString())) {
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            } catch (IOException e) {
                throw new IllegalStateException("Image for " + key + " could not be read", e);
            }
            // Because the method is synchronized, each key is decoded at most once even when
            // several threads ask for it at the same time.
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    public Drawable getDrawable(String key) {
        // Every call makes a new drawable, and all of them share the one cached bitmap.
        return new BitmapDrawable(Resources.getSystem(), getBitmap(key));
    }

    public int getDimension(String key) {
        return scaleHardcodedValue(get(key).getAsFloat());
    }

    public int getColor(String key) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot read.
        return Color.parseColor(get(key).getAsString());
    }

    public Rect getInsets(String key) {
        // The array needs at least four numbers, read as left, top, right, bottom. For example,
        // [8, 4, 8, 4] at density 2 gives a Rect of 16, 8, 16, 8.
        JsonArray insets = get(key).getAsJsonArray();
        return new Rect(scaleHardcodedValue(insets.get(0).getAsFloat()), scaleHardcodedValue(insets.get(1).getAsFloat()),
                scaleHardcodedValue(insets.get(2).getAsFloat()), scaleHardcodedValue(insets.get(3).getAsFloat()));
    }

    /**
     * A style object has "size" and "color"; "font" (a family name), "bold", "stroke-color",
     * "stroke-size", "stroke-x-offset" and "stroke-y-offset" are optional.
     */
    public synchronized TextStyle getTextStyle(String key) {
        TextStyle textStyle = textStyles.get(key);
        if (textStyle == null) {
            JsonObject style = get(key).getAsJsonObject();
            // The family defaults to sans-serif. Text is bold only when "bold" is present and
            // true.
            Typeface typeface = Typeface.create(GsonHelper.asString(style.get("font"), "sans-serif"),
                    style.has("bold") && style.get("bold").getAsBoolean() ? Typeface.BOLD : Typeface.NORMAL);
            // If "size" is missing it becomes 0 through getDimension, but "color" must be present.
            // A missing stroke colour becomes zero alpha, and a missing stroke size or offset
            // becomes 0.
            textStyle = new TextStyle(typeface, getDimension(style, "size"), Color.parseColor(style.get("color").getAsString()),
                    Color.parseColor(GsonHelper.asString(style.get("stroke-color"), "#00000000")),
                    getDimension(style, "stroke-size"), getDimension(style, "stroke-x-offset"), getDimension(style, "stroke-y-offset"));
            textStyles.put(key, textStyle);
        }
        return textStyle;
    }

    /**
     * Scaled like every other dimension.
     */
    private int getDimension(JsonObject style, String name) {
        return style.has(name) ? scaleHardcodedValue(style.get(name).getAsFloat()) : 0;
    }

    /**
     * The single lookup behind every getter, and it names the key in its error.
     */
    private JsonElement get(String key) {
        JsonElement element = entries.get(key);
        if (element == null) {
            throw new IllegalArgumentException(TAG + " has no entry " + key);
        }
        return element;
    }
}
