/*
 * Shows the comments of one activity entity as a screen, with a weighted comment list above an
 * input bar for posting a new comment. Submitting checks connectivity and the input's post-enabled
 * state, then builds a Discuss operation and either runs it at once or hands the decision to a
 * registered action listener. The success and failure callbacks restore the loading state and the
 * input, and on success the list is reloaded. While the screen is resumed it listens to WAMP
 * connection state and reloads the list on each CONNECTED event.
 */
package im.getsocial.sdk.core.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.CommentList;
import im.getsocial.sdk.core.UI.components.Input;
import im.getsocial.sdk.core.UI.components.ListAdapter;
import im.getsocial.sdk.core.UI.components.ListAdapter.OnItemClickListener;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operations.Discuss;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Internet;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The lint suppression covers the missing standard view constructors, because this view can only
 * be built with the activity entity and the analytics flag.
 */
@SuppressLint("ViewConstructor")
public class Activity extends ContentView {

    CommentList comments;
    Input input;
    /**
     * Holds the most recently built comment operation; the failure callback reads its
     * contentNotApproved flag through this field.
     */
    Discuss postComment;

    /**
     * Set in onResume and unsubscribed in onPause; null until the first resume.
     */
    private Subscription connectionListeningSubscription;

    public Activity(Context context, final im.getsocial.sdk.core.resources.entities.Activity activity, boolean analytics) {
        super(context);
        setTitle(Localisation.getLanguageStrings().CommentsTitle);

        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout contentView = new LinearLayout(getContext());
        contentView.setLayoutParams(contentLayoutParams);
        contentView.setOrientation(LinearLayout.VERTICAL);
        addStaticView(contentView);

        // Height 0 with weight 1 makes the list take all vertical space left over after the input
        // bar, which is sized to wrap its content.
        LinearLayout.LayoutParams commentsLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        LinearLayout commentsListLayout = new LinearLayout(getContext());
        commentsListLayout.setLayoutParams(commentsLayoutParams);
        commentsListLayout.setOrientation(LinearLayout.VERTICAL);
        contentView.addView(commentsListLayout);

        comments = new CommentList(context, this, activity, analytics);
        comments.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(ListAdapter.Item item) {
            }
        });
        commentsListLayout.addView(comments);

        LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A negative top margin of one scaled unit pulls the input bar up over the bottom edge of
        // the list area.
        inputLayoutParams.topMargin = scale(-1.0f);

        input = new Input(getContext(), Localisation.getLanguageStrings().CommentsPostPlaceholder, new Input.OnSubmitListener() {
            @Override
            public void onSubmit(final Input input, String text) {
                // Connectivity is checked before the post-enabled flag, so an offline user always
                // gets the no-connection error even when posting is disabled.
                if (!Internet.isConnected()) {
                    ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);
                    return;
                }
                // A submit while posting is disabled is dropped without any message.
                if (!input.isPostEnabled()) {
                    return;
                }

                postComment = new Discuss();
                postComment.target = activity.getGuid();
                postComment.comment = input.getText().trim();
                postComment.setObserver(new OperationObserver(true) {
                    @Override
                    protected void onSuccess(OperationBase operation) {
                        // Both callbacks undo setLoading(true) and input.setEnabled(false) from
                        // the send path; on success the input is also cleared before the list is
                        // asked to load again.
                        setLoading(false);
                        input.setEnabled(true);
                        input.clear();

                        // Increment the activity's comment count locally
                        activity.getCommentsSummary().setNumberOfComments(activity.getCommentsSummary().getNumberOfComments() + 1);
                        comments.loadMore(true, true);
                    }

                    @Override
                    protected void onFailure(OperationBase operation) {
                        setLoading(false);
                        input.setEnabled(true);

                        // Connectivity is checked again first; rejected content only clears the
                        // input with no error dialog, and any other failure shows the generic
                        // error.
                        if (!Internet.isConnected()) {
                            ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);
                        } else if (postComment.contentNotApproved) {
                            input.clear();
                        } else {
                            ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
                        }
                    }
                });

                // A registered action listener decides whether the post goes ahead; the operation
                // is already built, so the finalizer only has to start or drop it.
                if (GetSocial.getInstance().getOnActionPerformListener() != null) {
                    GetSocial.getInstance().getOnActionPerformListener().onActionPerform(GetSocial.Action.POST_COMMENT, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                        @Override
                        public void finalize(boolean perform) {
                            // A declined post clears the input and returns before loading is
                            // switched on, so there is nothing to restore.
                            if (!perform) {
                                input.clear();
                                return;
                            }
                            setLoading(true);
                            input.setEnabled(false);
                            operationHandler.execute(postComment);
                        }
                    });
                } else {
                    // Without a listener the comment is sent straight away, with the same steps as
                    // an approved post.
                    setLoading(true);
                    input.setEnabled(false);
                    operationHandler.execute(postComment);
                }
            }

            @Override
            public void onTextChanged() {

            }
        });
        input.setLayoutParams(inputLayoutParams);
        input.showTopDivider();
        input.setBackgroundConfiguration(GetSocial.getConfiguration(), "comment-input-bar.bg-color");
        contentView.addView(input);
    }

    @Override
    protected String getNameForAnalytics() {
        return "comments";
    }

    @Override
    public int getSourceIdentifier() {
        return 6;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The connectivity subscription lives only while the screen is resumed, paired with the
        // unsubscribe in onPause.
        subscribeToWampConnectivityChanges();
    }

    @Override
    public void onPause() {
        super.onPause();
        unSubscribeFromWampConnectivityChanges();
    }

    private void subscribeToWampConnectivityChanges() {
        // The guard stops a second resume from stacking a duplicate subscription; after onPause
        // the old one reports isUnsubscribed, so a fresh one is made.
        if (connectionListeningSubscription == null || connectionListeningSubscription.isUnsubscribed()) {
            connectionListeningSubscription = GSWAMPClient.getInstance()
                    .getConnectionState()
                    .subscribe(new Action1<GSWAMPClient.ConnectionState>() {
                        @Override
                        public void call(GSWAMPClient.ConnectionState connectionState) {
                            if (connectionState == GSWAMPClient.ConnectionState.CONNECTED) {
                                // Reloads with both flags false whenever the WAMP client reaches
                                // CONNECTED; states other than CONNECTED are ignored.
                                if (comments != null) {
                                    comments.loadMore(false, false);
                                }
                            }
                        }
                    });
        }
    }

    private void unSubscribeFromWampConnectivityChanges() {
        // The field is left non-null after unsubscribing; the guard in the subscribe method relies
        // on isUnsubscribed instead.
        if (connectionListeningSubscription != null) {
            connectionListeningSubscription.unsubscribe();
        }
    }
}
