/*
 * Receives the result of joining a chat room on behalf of a Chat screen. Success stores the room
 * on the Chat, clears its joiningRoom flag, starts presence and history loading and then informs
 * the JoinChatRoomListener. Failure clears the flag, stops the loading indicator and passes the
 * error on. Both paths write the shared Chat's fields directly.
 */
package im.getsocial.sdk.chat.UI.content;

import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;

// Joining chat observer that reports the result to a listener
class ChatRejoinObserver extends ChatGeneralObserver {
    final Chat chat;
    final Chat.JoinChatRoomListener listener;

    /**
     * listenOnMainThread goes to ChatGeneralObserver, which decides whether onSuccess and
     * onFailure run on the main looper or on the reporting thread.
     */
    ChatRejoinObserver(Chat chat, boolean listenOnMainThread, Chat.JoinChatRoomListener listener) {
        super(listenOnMainThread);
        this.chat = chat;
        this.listener = listener;
    }

    /**
     * The joined room is stored before fetchPresence and loadChatHistory use it, and the listener
     * is told last, so it sees chatRoom already set.
     */
    protected void onSuccess(Object... results) {
        // results[0] must be a ChatRoom; any other type fails the cast with ClassCastException.
        this.chat.chatRoom = (ChatRoom)results[0];
        this.chat.joiningRoom = false;
        this.chat.fetchPresence(this.chat.chatRoom);
        this.chat.loadChatHistory();
        this.listener.roomJoined(this.chat.chatRoom);
    }

    @Override
    protected void onFailure(String error) {
        // Both outcomes clear joiningRoom; failure also stops loading before the listener gets the
        // error.
        this.chat.joiningRoom = false;
        this.chat.setLoading(false);
        this.listener.onFailure(error);
    }
}
