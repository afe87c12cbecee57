/*
 * Turns a configured bitmap and its inset rectangle into a platform NinePatchDrawable by building
 * the chunk bytes in code instead of reading them from a compiled image.
 * createNinePatchWithCapInsets looks up both values and passes the insets as padding as well.
 */
package im.getsocial.sdk.core.UI.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import im.getsocial.sdk.core.configuration.Configuration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A nine-patch made from a plain image and cap insets from the configuration: the corners keep
 * their size, the edges and the centre stretch, and the insets are also the content padding.
 */
public class NinePatchDrawable extends android.graphics.drawable.NinePatchDrawable {
    /**
     * Marks a patch region as not of one colour.
     */
    private static final int NO_COLOR = 0x00000001;

    private NinePatchDrawable(Resources resources, Bitmap bitmap, byte[] chunk, Rect padding) {
        super(resources, bitmap, chunk, padding, null);
    }

    public static NinePatchDrawable createNinePatchWithCapInsets(Resources resources, Configuration configuration, String imageKey, String insetsKey) {
        Bitmap bitmap = configuration.getBitmap(imageKey);
        Rect insets = configuration.getInsets(insetsKey);
        // The bitmap must exist in the configuration; its size sets where the stretch regions end.
        return new NinePatchDrawable(resources, bitmap, createChunk(bitmap.getWidth(), bitmap.getHeight(), insets), insets);
    }

    /**
     * The serialised form of a nine-patch chunk with one stretchable column and row.
     */
    private static byte[] createChunk(int width, int height, Rect insets) {
        // 84 bytes in the device's byte order: 4 single-byte counts, 7 ints of offsets and
        // padding, 4 div ints and 9 colour ints.
        ByteBuffer buffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
        buffer.put((byte) 1); // was deserialised
        buffer.put((byte) 2); // x divs
        buffer.put((byte) 2); // y divs
        buffer.put((byte) 9); // colours
        buffer.putInt(0); // x divs offset
        buffer.putInt(0); // y divs offset
        buffer.putInt(insets.left);
        buffer.putInt(insets.right);
        buffer.putInt(insets.top);
        buffer.putInt(insets.bottom);
        buffer.putInt(0); // colours offset
        // The divs give the stretch band; for example, width 100 with left and right insets of 10
        // stretches columns 10 to 90.
        buffer.putInt(insets.left);
        buffer.putInt(width - insets.right);
        buffer.putInt(insets.top);
        buffer.putInt(height - insets.bottom);
        // One colour entry per patch of the 3 by 3 grid that the two div pairs make.
        for (int i = 0; i < 9; i++) {
            buffer.putInt(NO_COLOR);
        }
        return buffer.array();
    }
}
