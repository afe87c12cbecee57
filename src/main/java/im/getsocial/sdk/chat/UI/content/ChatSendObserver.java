/*
 * Finishes a chat send on the Chat screen. Success may replace the Chat's room with the returned
 * one, hides a visible tooltip and clears the input. Failure only clears the input.
 */
package im.getsocial.sdk.chat.UI.content;

import android.view.View;

import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;

class ChatSendObserver extends ChatGeneralObserver {
    final Chat chat;

    ChatSendObserver(Chat chat, boolean listenOnMainThread) {
        super(listenOnMainThread);
        this.chat = chat;
    }

    /**
     * The room is replaced only when results carry one; the input is cleared whether sending
     * succeeded or failed.
     */
    protected void onSuccess(Object... results) {
        // A null or empty results array keeps the current room, so a send that returns nothing
        // never clears chatRoom.
        if(results != null && results.length > 0) {
            this.chat.chatRoom = (ChatRoom)results[0];
        }

        if(this.chat.tooltipView.getVisibility() == View.VISIBLE) {
            this.chat.hideToolTip();
        }

        this.chat.input.clear();
    }

    protected void onFailure(String error) {
        this.chat.input.clear();
    }
}
