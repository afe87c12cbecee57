/*
 * Gson fills the fields through ResourceFactory, mapping names such as likes_summary to
 * likesSummary. After that, only toggleLike and setNumberOfComments change them. getOwner parses
 * the raw owner object again on every call. toggleLike runs asynchronously through
 * OperationHandler, and its callbacks run on the main thread.
 */
package im.getsocial.sdk.core.resources.entities;

import android.content.Context;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.ToggleLike;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.util.Log;

/**
 * An activity: text posted by a user or by the game, with the summaries of its likes and its
 * comments. A comment is an activity too, so it can be liked and commented on in the same way.
 */
public class Activity {
    private static final String TAG = Activity.class.getSimpleName();

    private String guid;
    private String text;
    private String imageUrl;
    /**
     * The owner as the server sends it: {"user": resource} or {"game": resource}.
     */
    private JsonObject owner;
    /**
     * toggleLike needs this to be non-null.
     */
    private LikesSummary likesSummary;
    private CommentsSummary commentsSummary;

    public String getGuid() {
        return guid;
    }

    public String getText() {
        return text;
    }

    public boolean hasImageUrl() {
        return imageUrl != null && !imageUrl.isEmpty();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * An InternalUser, or a Game for an activity the game posted; null when the server sent none.
     */
    public CoreEntity getOwner() {
        // An empty object counts as no owner, because ResourceFactory would reject it.
        if (owner == null || owner.size() == 0) {
            return null;
        }
        // Wrapped as {"data": owner}, so ResourceFactory sees one resource. For {"game": {"data":
        // {...}}} it takes the "game" member and maps its inner data object onto the entity class.
        JsonObject resource = new JsonObject();
        resource.add("data", owner);
        // An owner without a game key is parsed as an InternalUser.
        if (owner.has("game")) {
            return new ResourceFactory<>(Game.class, resource).get(0);
        }
        return new ResourceFactory<>(InternalUser.class, resource).get(0);
    }

    public LikesSummary getLikesSummary() {
        return likesSummary;
    }

    public CommentsSummary getCommentsSummary() {
        return commentsSummary;
    }

    /**
     * Likes the activity as the session user, or takes the like back if there is one. Once the
     * server has done it, the likes summary is the server's and the listener is told; a failure
     * is shown to the user and changes nothing.
     */
    public void toggleLike(final Context context, final OnLikeToggledListener listener) {
        final ToggleLike toggleLike = new ToggleLike();
        toggleLike.target = guid;
        // Asks for the opposite of the current state. The summary only changes when the reply
        // arrives, so two taps before the first reply both send the same value.
        toggleLike.like = !likesSummary.isLikedByMe();
        // True makes the callbacks run on the main thread, where the listener can update views and
        // ErrorManager can show its toast.
        toggleLike.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // Only the summary is taken from the server's copy. Text, owner and the comments
                // summary keep their current values.
                likesSummary = toggleLike.activity.getLikesSummary();
                if (listener != null) {
                    listener.onLikeToggled(Activity.this);
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                Log.e(TAG, "Could not toggle the like of " + guid);
                ErrorManager.error(context, ErrorManager.Error.GenericErrorOccurred);
            }
        });
        OperationHandler.getInstance().execute(toggleLike);
    }

    /**
     * Filled from number_of_likes and is_liked_by_me through the naming policy.
     */
    public static class LikesSummary {
        private int numberOfLikes;
        private boolean isLikedByMe;

        public int getNumberOfLikes() {
            return numberOfLikes;
        }

        public boolean isLikedByMe() {
            return isLikedByMe;
        }
    }

    public static class CommentsSummary {
        private int numberOfComments;

        public int getNumberOfComments() {
            return numberOfComments;
        }

        /**
         * Apart from Gson and toggleLike, this is the only way this class's data changes.
         */
        public void setNumberOfComments(int numberOfComments) {
            this.numberOfComments = numberOfComments;
        }
    }

    /**
     * Called on the main thread after a successful toggle, with the activity whose summary has
     * already been replaced.
     */
    public interface OnLikeToggledListener {
        void onLikeToggled(Activity activity);
    }
}
