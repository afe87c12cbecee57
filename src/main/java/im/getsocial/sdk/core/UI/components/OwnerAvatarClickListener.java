/*
 * Sends a click on an activity row's owner avatar to GetSocial: an InternalUser owner opens the
 * user avatar intent and a Game owner opens the app avatar intent. Other owners are ignored.
 */
package im.getsocial.sdk.core.UI.components;

import android.view.View;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.resources.entities.Game;
import im.getsocial.sdk.core.resources.entities.InternalUser;

class OwnerAvatarClickListener implements View.OnClickListener {
	OwnerAvatarClickListener(Activity row) {
		this.row = row;
	}

	final Activity row;

	@Override
	public void onClick(View v) {
		if (row.owner instanceof InternalUser) {
			GetSocial.getInstance().onUserAvatarClickIntent((InternalUser) row.owner);
		} else if (row.owner instanceof Game) {
			GetSocial.getInstance().onAppAvatarClickIntent();
		}
	}
}
