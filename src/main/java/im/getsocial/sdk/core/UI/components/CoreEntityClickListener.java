/*
 * Handles a click on an entity's avatar by its runtime type: an InternalUser goes to GetSocial's
 * user avatar intent and a Game goes to the app avatar intent. Any other entity, including null,
 * is ignored.
 */
package im.getsocial.sdk.core.UI.components;

import android.view.View;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.Game;
import im.getsocial.sdk.core.resources.entities.InternalUser;

class CoreEntityClickListener implements View.OnClickListener {
	CoreEntityClickListener(Notification notification, CoreEntity coreEntity) {
		this.notification = notification;
		this.coreEntity = coreEntity;
	}

	final Notification notification;
	final CoreEntity coreEntity;

	@Override
	public void onClick(View v) {
		if (coreEntity instanceof InternalUser) {
			GetSocial.getInstance().onUserAvatarClickIntent((InternalUser) coreEntity);
		} else if (coreEntity instanceof Game) {
			GetSocial.getInstance().onAppAvatarClickIntent();
		}
	}
}
