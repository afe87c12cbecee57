/*
 * Shows the image view of outer.this$0 only when its activity has an image URL. It then loads that
 * URL plus "_thumbnail" with Picasso, cancelling any earlier request and showing the shared
 * activity placeholder in the meantime.
 */
package im.getsocial.sdk.core.UI.components;

import android.view.View;

import com.squareup.picasso.Picasso;

class ImageLoadRunnable implements Runnable {
	ImageLoadRunnable(Activity$8 outer) {
		this.outer = outer;
	}

	final Activity$8 outer;

	@Override
	public void run() {
		outer.this$0.image.setVisibility(outer.this$0.activity.hasImageUrl() ? View.VISIBLE : View.GONE);
		if (outer.this$0.activity.hasImageUrl()) {
			Picasso.with(outer.this$0.getContext()).cancelRequest(outer.this$0.image);
			Picasso.with(outer.this$0.getContext()).load(outer.this$0.activity.getImageUrl() + "_thumbnail").placeholder(Activity.PlaceholderActivityImageDrawable).into(outer.this$0.image);
		}
	}
}
