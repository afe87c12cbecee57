/*
 * Process-wide facade of the SDK: a lazily created singleton holding the app id and the host's
 * hooks, plus static backend addresses and a lazily loaded Configuration. init stores the app id,
 * readies Context-bound subsystems through SubsystemHelper and opens the WAMP connection. Other
 * SDK code reads the signed-in user from Session through getCurrentUser. It routes UI events
 * (published text, avatar and invite clicks, actions) to whichever hooks the host has set. An
 * unset hook is skipped, and for content the text passes through.
 */
package im.getsocial.sdk.core;

import android.content.Context;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.resources.entities.InternalUser;

/**
 * The host's entry point. A host sets WAMP_BASE_URL and API when its backend is not the default,
 * then calls init once with its Context and app id.
 */
public class GetSocial {
    public static final String VERSION = "1.0.0";
    public static final String SHARED_SECRET = "stand-in-shared-secret";
    /**
     * Non-final so a host can replace the addresses at runtime.
     */
    public static String WAMP_BASE_URL = "ws://127.0.0.1:8080/";
    public static String API = "http://127.0.0.1:8081/";

    private static GetSocial instance;
    /**
     * Static and loaded once by getConfiguration, then shared by all callers.
     */
    private static Configuration configuration;

    private String appId;
    /**
     * Host hooks. Each stays null until set, and the intent methods below skip a null hook.
     */
    private OnActionPerformListener onActionPerformListener;
    private OnUserGeneratedContentListener onUserGeneratedContentListener;
    private OnUserAvatarClickListener onUserAvatarClickListener;
    private OnAppAvatarClickListener onAppAvatarClickListener;
    private OnInviteButtonClickListener onInviteButtonClickListener;

    /**
     * Double-checked creation. The unlocked first check avoids taking the lock once the instance
     * exists. The second check, inside the lock, stops two threads that both saw null from
     * creating two instances.
     */
    public static GetSocial getInstance() {
        if (instance == null) {
            synchronized (GetSocial.class) {
                if (instance == null) {
                    instance = new GetSocial();
                }
            }
        }
        return instance;
    }

    /**
     * A repeated init replaces the app id and calls preInit again, which skips its one-time setup
     * for an application it has already readied. It also calls connect(null) again.
     */
    public void init(Context context, String appId) {
        this.appId = appId;
        SubsystemHelper.preInit(context);
        GSWAMPClient.getInstance().connect(null);
    }

    /**
     * The SDK's look, loaded on first use; it needs no Context.
     */
    public static synchronized Configuration getConfiguration() {
        if (configuration == null) {
            configuration = Configuration.load();
        }
        return configuration;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * The signed-in user, or null before the first sign-in.
     */
    public User getCurrentUser() {
        Session.Entity entity = Session.getInstance().get(Session.Entity.Type.USER);
        if (entity == null) {
            return null;
        }
        // A new User is built on every call from the entity's guid and its resource's display
        // name. The resource must be an InternalUser, or the cast throws ClassCastException.
        return new User(entity.getGuid(), ((InternalUser) entity.getResource()).getDisplayName());
    }

    public OnActionPerformListener getOnActionPerformListener() {
        return onActionPerformListener;
    }

    /**
     * Replaces any previous listener; passing null makes getOnActionPerformListener return null.
     */
    public void setOnActionPerformListener(OnActionPerformListener listener) {
        onActionPerformListener = listener;
    }

    public void setOnUserGeneratedContentListener(OnUserGeneratedContentListener listener) {
        onUserGeneratedContentListener = listener;
    }

    public void setOnUserAvatarClickListener(OnUserAvatarClickListener listener) {
        onUserAvatarClickListener = listener;
    }

    public void setOnAppAvatarClickListener(OnAppAvatarClickListener listener) {
        onAppAvatarClickListener = listener;
    }

    public void setOnInviteButtonClickListener(OnInviteButtonClickListener listener) {
        onInviteButtonClickListener = listener;
    }

    /**
     * Lets the host moderate text a user is about to publish. Without a hook the text goes out
     * unchanged; a hook that returns null cancels the send.
     */
    public String onUserGeneratedContentIntent(ContentSource source, String content) {
        if (onUserGeneratedContentListener == null) {
            return content;
        }
        return onUserGeneratedContentListener.onUserGeneratedContent(source, content);
    }

    /**
     * Each intent method calls its hook only when one is set and otherwise does nothing, so
     * callers need no null checks.
     */
    public void onUserAvatarClickIntent(InternalUser user) {
        if (onUserAvatarClickListener != null) {
            onUserAvatarClickListener.onUserAvatarClick(user);
        }
    }

    public void onAppAvatarClickIntent() {
        if (onAppAvatarClickListener != null) {
            onAppAvatarClickListener.onAppAvatarClick();
        }
    }

    public void onInviteButtonClickListenerIntent(PluginUtils.Source source) {
        if (onInviteButtonClickListener != null) {
            onInviteButtonClickListener.onInviteButtonClick(source);
        }
    }

    /**
     * Tells the content hook whether the text is a private or a public chat message.
     */
    public enum ContentSource {
        PRIVATE_CHAT_MESSAGE,
        PUBLIC_CHAT_MESSAGE
    }

    /**
     * Handed to OnActionPerformListener together with a finalizer that lets the action proceed or
     * not.
     */
    public enum Action {
        POST_COMMENT,
        OPEN_FRIENDS_LIST,
        OPEN_CHAT_LIST,
        OPEN_PRIVATE_CHAT,
        OPEN_PUBLIC_CHAT,
        SEND_PUBLIC_CHAT_MESSAGE,
        SEND_PRIVATE_CHAT_MESSAGE
    }

    /**
     * The host decides whether an action goes ahead by calling finalize(true) or finalize(false).
     */
    public interface OnActionPerformListener {
        void onActionPerform(Action action, ActionFinalizer finalizer);

        /**
         * The finalizer can be kept and called later. ChatSendFinalizer, for example, acts only
         * once finalize is called, whenever that happens.
         */
        interface ActionFinalizer {
            void finalize(boolean perform);
        }
    }

    public interface OnUserGeneratedContentListener {
        String onUserGeneratedContent(ContentSource source, String content);
    }

    public interface OnUserAvatarClickListener {
        void onUserAvatarClick(InternalUser user);
    }

    public interface OnAppAvatarClickListener {
        void onAppAvatarClick();
    }

    public interface OnInviteButtonClickListener {
        void onInviteButtonClick(PluginUtils.Source source);
    }
}
