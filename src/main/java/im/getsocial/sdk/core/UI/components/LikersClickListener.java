/*
 * Opens the list of users who liked the row's activity as the next content view, after checking
 * for an internet connection. The title pairs the like count with a singular or plural label: 1
 * gives "1 " plus ViewLikeLink, 3 gives "3 " plus ViewLikesLink, and 0 also uses the plural.
 */
package im.getsocial.sdk.core.UI.components;

import android.view.View;

import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Internet;

class LikersClickListener implements View.OnClickListener {
	LikersClickListener(Activity row, ContentView contentView) {
		this.row = row;
		this.contentView = contentView;
	}

	final Activity row;
	final ContentView contentView;

	@Override
	public void onClick(View v) {
		if (!Internet.isConnected()) {
			ErrorManager.error(row.getContext(), ErrorManager.Error.NoInternetConnection);
			return;
		}
		CoreEntityList coreEntityList = new CoreEntityList(row.getContext());
		coreEntityList.setGuid(row.activity.getGuid());
		coreEntityList.setListType(GetCoreEntityList.EntityListType.LIKERS, false);
		coreEntityList.setTitle(row.likes.getNumberOfLikes() + " " + (row.likes.getNumberOfLikes() == 1 ? Localisation.getLanguageStrings().ViewLikeLink : Localisation.getLanguageStrings().ViewLikesLink));
		contentView.next(coreEntityList);
	}
}
