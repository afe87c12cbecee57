package im.getsocial.sdk.core.UI.components;

import android.view.View;

import thirdparty.b.a.a.E;

class ImageLoadRunnable implements Runnable {
	ImageLoadRunnable(Activity$8 outerCopy) {
		outer = outerCopy;
	}

	final Activity$8 outer;

	@Override
	public void run() {
		// GONE rather than INVISIBLE, so an activity without an image takes no layout space.
		outer.this$0.image.setVisibility(outer.this$0.activity.hasImageUrl() ? View.VISIBLE : View.GONE);
		if (outer.this$0.activity.hasImageUrl()) {
			E.a(outer.this$0.getContext()).a(outer.this$0.image);
			// The "_thumbnail" suffix is added to the activity's image URL.
			E.a(outer.this$0.getContext()).a(outer.this$0.activity.getImageUrl() + "_thumbnail").a(Activity.PlaceholderActivityImageDrawable).a(outer.this$0.image);
		}
	}
}
