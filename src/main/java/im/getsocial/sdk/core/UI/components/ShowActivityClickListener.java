package im.getsocial.sdk.core.UI.components;

import android.view.View;

import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.util.Internet;

class ShowActivityClickListener implements View.OnClickListener {
	ShowActivityClickListener(Activity row, ContentView contentView) {
		this.row = row;
		this.contentView = contentView;
	}

	final Activity row;
	final ContentView contentView;

	@Override
	public void onClick(View v) {
		// When offline, an error is shown and no screen is pushed.
		if (!Internet.isConnected()) {
			ErrorManager.error(row.getContext(), ErrorManager.Error.NoInternetConnection);
			return;
		}
		// The fully qualified name keeps the content Activity apart from the components Activity
		// that row refers to.
		contentView.next(new im.getsocial.sdk.core.UI.content.Activity(row.getContext(), row.activity, true));
	}
}
