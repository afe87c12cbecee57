package im.getsocial.sdk.core.UI.components;

import android.view.View;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.resources.entities.Game;
import im.getsocial.sdk.core.resources.entities.InternalUser;

class OwnerAvatarClickListener implements View.OnClickListener {
	OwnerAvatarClickListener(Activity outerCopy) {
		outer = outerCopy;
	}

	final Activity outer;

	@Override
	public void onClick(View v) {
		// Users and games go to different callbacks; for any other owner type the click does
		// nothing.
		if (outer.owner instanceof InternalUser) {
			GetSocial.getInstance().onUserAvatarClickIntent((InternalUser) outer.owner);
		} else if (outer.owner instanceof Game) {
			GetSocial.getInstance().onAppAvatarClickIntent();
		}
	}
}
