/*
 * Observes a mark-room-as-read request: success logs a verbose line with the room topic, failure
 * logs the error text, and neither path changes the chat.
 */
package im.getsocial.sdk.chat.UI.content;

import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.core.util.Log;

class ChatMarkReadObserver extends ChatGeneralObserver {
    final Chat chat;

    ChatMarkReadObserver(Chat chat, boolean listenOnMainThread) {
        super(listenOnMainThread);
        this.chat = chat;
    }

    /**
     * Only logs, reading chatRoom's topic at callback time, so chatRoom must still be set.
     */
    protected void onSuccess(Object... results) {
        Log.v("Room marked as read - " + this.chat.chatRoom.getTopic());
    }

    protected void onFailure(String error) {
        Log.e(error);
    }
}
