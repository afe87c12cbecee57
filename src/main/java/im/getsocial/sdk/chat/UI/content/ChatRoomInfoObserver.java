/*
 * Passes a fetched room on to the Chat screen through handleChatRoom, or logs the failure and ends
 * its loading indicator. ChatGeneralObserver picks the delivery thread from listenOnMainThread.
 */
package im.getsocial.sdk.chat.UI.content;

import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.core.util.Log;

final class ChatRoomInfoObserver extends ChatGeneralObserver {
    final Chat chat;

    ChatRoomInfoObserver(boolean listenOnMainThread, Chat chat) {
        super(listenOnMainThread);
        this.chat = chat;
    }

    /**
     * The first result is the room handed to handleChatRoom; failure logs and stops loading.
     */
    protected final void onSuccess(Object... results) {
        // Only the first result is read; any further results are ignored.
        this.chat.handleChatRoom((ChatRoom) results[0]);
    }

    protected final void onFailure(String error) {
        Log.e(error);
        this.chat.setLoading(false);
    }
}
