/*
 * Carries one message through a room join and passes it to doSend when the join callback reports
 * success.
 */
package im.getsocial.sdk.chat.UI.content;

import im.getsocial.sdk.chat.ChatMessage;
import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.core.util.Log;

// Sends the pending message once the room has been joined
class ChatPendingMessageSender implements Chat.JoinChatRoomListener {
    final Chat chat;
    /**
     * The message built before the join, sent unchanged.
     */
    final ChatMessage msg;

    ChatPendingMessageSender(Chat chat, ChatMessage msg) {
        this.chat = chat;
        this.msg = msg;
    }

    /**
     * The message is sent only after a successful join; a failed join logs the error and drops it.
     */
    public void roomJoined(ChatRoom room) {
        // The room passed in is not used here.
        this.chat.doSend(this.msg);
    }

    public void onFailure(String error) {
        Log.e(error);
    }
}
