/*
 * Builds the comments screen of one activity. construct stores the guid; getContentView runs
 * GetActivity for it. On success it wraps the fetched activity in the content Activity screen,
 * applying the builder's title when one is set. The listener is called once either way: with the
 * screen, or with null after an error message. ViewBuilder.show therefore opens a dialog only on
 * success.
 */
package im.getsocial.sdk.core.UI.builder;

import android.content.Context;

import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.content.Activity;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetActivity;

/**
 * Builds the comments screen of one activity, given by its guid. The activity is fetched first;
 * if that fails an error is shown and no screen opens.
 */
public class CommentsViewBuilder extends ViewBuilder {

    String activityGuid;

    /**
     * Protected so that instances come through construct, which sets the guid.
     */
    protected CommentsViewBuilder() {
    }

    public static CommentsViewBuilder construct(String activityGuid) {
        CommentsViewBuilder commentsViewBuilder = new CommentsViewBuilder();
        commentsViewBuilder.activityGuid = activityGuid;
        return commentsViewBuilder;
    }

    /**
     * Overridden only to narrow the return type, so chained calls keep CommentsViewBuilder without
     * a cast.
     */
    @Override
    public CommentsViewBuilder setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    protected void getContentView(final Context context, final OnContentViewListener onContentViewListener) {
        final GetActivity getActivity = new GetActivity();
        getActivity.guid = activityGuid;
        getActivity.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // getActivity is final and captured, so the callback reads the activity field that
                // the operation filled in.
                Activity comments = new Activity(context, getActivity.activity, true);
                // A null or empty title means setTitle is never called on the screen.
                if (getTitle() != null && !getTitle().isEmpty()) {
                    comments.setTitle(getTitle());
                }
                onContentViewListener.onContentView(comments);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                ErrorManager.error(context, ErrorManager.Error.GenericErrorOccurred);
                onContentViewListener.onContentView(null);
            }
        });
        // The fetch only starts here, and getContentView returns at once; the observer calls the
        // listener later.
        OperationHandler.getInstance().execute(getActivity);
    }
}
