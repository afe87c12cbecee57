/*
 * Listens to chat manager notifications and passes on received messages that belong to the room
 * open in the chat screen. Messages are routed by type, tested in order: presence from others
 * updates the title badge, text is appended to the list, status from others is appended and then
 * the status message is invalidated, and any other unsupported non-system message is appended.
 * Messages whose room topic differs are ignored.
 */
package im.getsocial.sdk.chat.UI.content;

import im.getsocial.sdk.chat.ChatManager;
import im.getsocial.sdk.chat.ChatMessage;
import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.resources.entities.InternalUser;

class ChatMessageObserver extends ChatManagerObserver {
    final Chat chat;

    ChatMessageObserver(Chat chat, boolean listenOnMainThread) {
        super(listenOnMainThread);
        this.chat = chat;
    }

    /**
     * Only ChatDidReceiveMessageNotification is handled, with args[0] the message and args[1] its
     * room; nothing happens while chatRoom or room is null.
     */
    protected void onNotification(String notification, Object... args) {
        if(notification.equals(ChatManager.ChatDidReceiveMessageNotification)) {
            ChatMessage message = (ChatMessage)args[0];
            ChatRoom room = (ChatRoom)args[1];
            if(this.chat.chatRoom != null && room != null) {
                // Presence from others in this room updates the title badge, not the list.
                if(message.getType().equals("presence") && room.getTopic().equals(this.chat.chatRoom.getTopic()) && !message.wasSentByMe()) {
                    int status = ((ChatMessage.PresenceContent)message.getContent()).getStatus();
                    this.chat.setTitleBadge(this.chat.getPresenceBitmap(InternalUser.PresenceType.fromInt(status)));
                } else if(message.getType().equals("text") && room.getTopic().equals(this.chat.chatRoom.getTopic())) {
                    this.chat.chatRoomAdapter.addMessage(message);
                } else if(message.getType().equals("status") && room.getTopic().equals(this.chat.chatRoom.getTopic()) && !message.wasSentByMe()) {
                    this.chat.chatRoomAdapter.addMessage(message);
                    this.chat.invalidateStatusMessage();
                } else if(!ChatMessage.isSupportedMessage(message) && !message.isSystem() && room.getTopic().equals(this.chat.chatRoom.getTopic())) {
                    this.chat.chatRoomAdapter.addMessage(message);
                }
            }

        }
    }
}
