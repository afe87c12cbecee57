/*
 * Toggles the like on the row's activity, passing along the row's comments view behaviour. With no
 * internet connection it shows the no-connection error and changes nothing.
 */
package im.getsocial.sdk.core.UI.components;

import android.view.View;

import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.util.Internet;

class ToggleLikeClickListener implements View.OnClickListener {
	ToggleLikeClickListener(Activity row) {
		this.row = row;
	}

	final Activity row;

	@Override
	public void onClick(View v) {
		if (!Internet.isConnected()) {
			ErrorManager.error(row.getContext(), ErrorManager.Error.NoInternetConnection);
			return;
		}
		row.activity.toggleLike(row.getContext(), row.commentsViewBehaviour);
	}
}
