/*
 * Continues chat setup after a GetGuid operation. When the guid it finds differs from the session
 * user's guid, it looks that user up with GetUser and passes the result to ChatUserObserver. It
 * reports no room when the guid is null or the lookup fails.
 */
package im.getsocial.sdk.chat.UI.content;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetGuid;
import im.getsocial.sdk.core.operations.GetUser;

final class ChatGuidObserver extends OperationObserver {
    final Chat chat;

    ChatGuidObserver(boolean listenOnMainThread, Chat chat) {
        super(listenOnMainThread);
        this.chat = chat;
    }

    /**
     * Casts the operation to GetGuid to read its guid, so this observer must only be attached to a
     * GetGuid operation.
     */
    protected final void onSuccess(OperationBase operation) {
        // When no user is in session, the short-circuit skips the guid comparison, so the guid is
        // always handled.
        Session session = Session.getInstance();
        String guid = ((GetGuid) operation).guid;
        // Nothing happens when the session user already has this guid, compared ignoring case;
        // otherwise a null guid means no room and any other guid is fetched with GetUser.
        if (!session.isUserInSession() || !session.get(Session.Entity.Type.USER).getGuid().equalsIgnoreCase(guid)) {
            if (guid == null) {
                this.chat.handleChatRoom(null);
            } else {
                GetUser getUser = new GetUser();
                getUser.guid = guid;
                // ChatUserObserver is built with this observer and true.
                getUser.setObserver(new ChatUserObserver(this, true));
                OperationHandler.getInstance().execute(getUser);
            }
        }

    }

    /**
     * A failed guid lookup is treated like having no room.
     */
    protected final void onFailure(OperationBase operation) {
        this.chat.handleChatRoom(null);
    }
}
