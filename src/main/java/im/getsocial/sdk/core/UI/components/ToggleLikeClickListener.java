package im.getsocial.sdk.core.UI.components;

import android.view.View;

import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.util.Internet;

class ToggleLikeClickListener implements View.OnClickListener {
	ToggleLikeClickListener(Activity outerCopy) {
		outer = outerCopy;
	}

	final Activity outer;

	@Override
	public void onClick(View v) {
		// When offline, an error is shown and the like state is left unchanged.
		if (!Internet.isConnected()) {
			ErrorManager.error(outer.getContext(), ErrorManager.Error.NoInternetConnection);
			return;
		}
		outer.activity.toggleLike(outer.getContext(), outer.commentsViewBehaviour);
	}
}
