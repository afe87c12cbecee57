/*
 * Stand-in for the image loader that AvatarView and InviteRow call under its short names.
 * Each call hands on to Picasso 2.5.2: a(Context) gives the loader, a(ImageView) cancels that
 * view's request and a(String) starts a request (see F).
 */
package thirdparty.b.a.a;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class E {
    private final Picasso picasso;

    private E(Picasso picasso) {
        this.picasso = picasso;
    }

    public static E a(Context context) {
        return new E(Picasso.with(context));
    }

    public void a(ImageView imageView) {
        picasso.cancelRequest(imageView);
    }

    public F a(String url) {
        return new F(picasso.load(url));
    }
}
