/*
 * Second step of a lookup begun by ChatGuidObserver. It takes the GetUser operation's user and
 * hands it to the parent's Chat. On failure it tells that Chat there is no room.
 */
package im.getsocial.sdk.chat.UI.content;

import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operations.GetUser;

class ChatUserObserver extends OperationObserver {
    final ChatGuidObserver parent;

    ChatUserObserver(ChatGuidObserver parent, boolean listenOnMainThread) {
        super(listenOnMainThread);
        this.parent = parent;
    }

    /**
     * A fetched user goes to handleEntity; any failure falls back to handleChatRoom with null.
     */
    protected void onSuccess(OperationBase operation) {
        // The operation is cast to GetUser, so attaching this observer to any other operation type
        // throws ClassCastException.
        this.parent.chat.handleEntity(((GetUser)operation).user);
    }

    protected void onFailure(OperationBase operation) {
        this.parent.chat.handleChatRoom(null);
    }
}
