/*
 * Stand-in for the image loader's request, the type E.a(String) returns. Each call hands on to
 * Picasso 2.5.2's RequestCreator: a(Drawable) is the placeholder, a(int, int) the resize,
 * a(AvatarTransformation) the transformation and a(ImageView) loads into the view.
 */
package thirdparty.b.a.a;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import im.getsocial.sdk.core.util.AvatarTransformation;

public class F {
    private final RequestCreator request;

    F(RequestCreator request) {
        this.request = request;
    }

    public F a(Drawable placeholder) {
        request.placeholder(placeholder);
        return this;
    }

    public F a(int width, int height) {
        request.resize(width, height);
        return this;
    }

    public F a(final AvatarTransformation transformation) {
        request.transform(new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                Bitmap result = transformation.transform(source);
                // Picasso requires the source to be recycled once a new bitmap replaces it.
                if (result != source) {
                    source.recycle();
                }
                return result;
            }

            @Override
            public String key() {
                return transformation.key();
            }
        });
        return this;
    }

    public void a(ImageView imageView) {
        request.into(imageView);
    }
}
