/*
 * Receives the result of adding a user to a chat room and, on success, writes the returned room
 * back into the chat, which it reaches through the parent listener.
 */
package im.getsocial.sdk.chat.UI.content;

import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;

class ChatAddUserObserver extends ChatGeneralObserver {
    final ChatAddUserListener parent;

    ChatAddUserObserver(ChatAddUserListener parent, boolean listenOnMainThread) {
        super(listenOnMainThread);
        this.parent = parent;
    }

    /**
     * The room returned after adding a user replaces chatRoom; failures are ignored.
     */
    protected void onSuccess(Object... results) {
        this.parent.chat.chatRoom = (ChatRoom)results[0];
    }

    protected void onFailure(String error) {
    }
}
