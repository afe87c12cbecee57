/*
 * Builds a text chat message from the input box when the user submits and sends it through the
 * chat screen. When an action-perform listener is registered, the message goes to that listener
 * inside a ChatSendFinalizer, together with the current user's guid, and the listener decides
 * whether to send. Otherwise the chat sends the message at once with doSend. The action reported
 * depends on whether the room is public or private.
 */
package im.getsocial.sdk.chat.UI.content;

import im.getsocial.sdk.chat.ChatMessage;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.components.Input;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.Date;

// Input box submit listener
class ChatInputSubmitListener implements Input.OnSubmitListener {
    final Chat chat;

    ChatInputSubmitListener(Chat chat) {
        this.chat = chat;
    }

    public void onSubmit(Input source, String text) {
        // The source and text arguments are not used; the text is re-read from chat.input and
        // trimmed.
        String content = this.chat.input.getText().trim();
        // Whitespace-only text, or no room yet, sends nothing.
        if(this.chat.chatRoom != null && content.length() > 0) {
            // The session user is cast to InternalUser and becomes the sender, so a user must be
            // in session when a message is sent.
            InternalUser sender = (InternalUser)Session.getInstance().get(Session.Entity.Type.USER).getResource();
            // The message has an empty id, the current date and the session user as sender.
            ChatMessage message = new ChatMessage("", new Date(), sender);
            message.setContent(new ChatMessage.TextContent(content));
            // The type "text" is the one that ChatMessageObserver appends to the list for the open
            // room.
            message.setType("text");
            // room type 1 is a public room
            GetSocial.Action action = this.chat.chatRoom.getType() == 1?GetSocial.Action.SEND_PUBLIC_CHAT_MESSAGE:GetSocial.Action.SEND_PRIVATE_CHAT_MESSAGE;
            // With an action listener set, sending waits for its decision; the guid is captured
            // now so the finalizer can detect a user change.
            if(GetSocial.getInstance().getOnActionPerformListener() != null) {
                String userId = GetSocial.getInstance().getCurrentUser().getGuid();
                GetSocial.getInstance().getOnActionPerformListener().onActionPerform(action, new ChatSendFinalizer(this, userId, message));
            } else {
                this.chat.doSend(message);
            }

        }
    }

    public void onTextChanged() {
        Session.getInstance().get(Session.Entity.Type.USER).getResource();
    }
}
