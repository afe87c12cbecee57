/*
 * Completes joining a chat room. On success it cancels the could-not-connect timeout, stores the
 * joined room, fetches its presence and starts loading its history. On failure it clears the
 * joining and loading flags.
 */
package im.getsocial.sdk.chat.UI.content;

import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;

// Joining chat observer
class ChatJoinObserver extends ChatGeneralObserver {
    final Chat chat;

    ChatJoinObserver(Chat chat, boolean listenOnMainThread) {
        super(listenOnMainThread);
        this.chat = chat;
    }

    protected void onSuccess(Object... results) {
        // Success cancels the scheduled userCouldNotConnectRunnable; failure leaves it pending.
        this.chat.handler.removeCallbacks(this.chat.userCouldNotConnectRunnable);
        this.chat.joiningRoom = false;
        this.chat.chatRoom = (ChatRoom)results[0];
        // Presence fetching and history loading both use the room just stored, so chatRoom must be
        // assigned before these calls.
        this.chat.fetchPresence(this.chat.chatRoom);
        this.chat.loadChatHistory();
    }

    /**
     * Failure stores no room and only clears the loading and joining flags.
     */
    protected void onFailure(String error) {
        this.chat.setLoading(false);
        this.chat.joiningRoom = false;
    }
}
