/*
 * A lazily created singleton through which core reaches the chat module: isEnabled follows the
 * Session's user, and the unread count comes from ChatManager.
 */
package im.getsocial.sdk.chat;

import im.getsocial.sdk.core.Session;

/**
 * The chat module's face to core, which reaches it by reflection (GetSocialChatWrapper).
 */
public class GetSocialChat {
    private static GetSocialChat instance;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized GetSocialChat getInstance() {
        if (instance == null) {
            instance = new GetSocialChat();
        }
        return instance;
    }

    /**
     * Chat works once a user is signed in, since every room call is made as that user.
     */
    public boolean isEnabled() {
        return Session.getInstance().isUserInSession();
    }

    public int getUnreadConversationsCount() {
        return ChatManager.getInstance().getCountUnreadChatRooms();
    }
}
