/*
 * Completes a chat send once the host's OnActionPerformListener decides. It holds the message and
 * the guid of the user who submitted it. On approval it sends through the Chat of the
 * ChatInputSubmitListener that created it.
 */
package im.getsocial.sdk.chat.UI.content;

import im.getsocial.sdk.chat.ChatMessage;
import im.getsocial.sdk.core.GetSocial;

class ChatSendFinalizer implements GetSocial.OnActionPerformListener.ActionFinalizer {
    final ChatInputSubmitListener parent;
    /**
     * The submitting user's guid, compared with the current user's guid when finalize runs.
     */
    final String userId;
    final ChatMessage msg;

    ChatSendFinalizer(ChatInputSubmitListener parent, String userId, ChatMessage msg) {
        this.parent = parent;
        this.userId = userId;
        this.msg = msg;
    }

    /**
     * Runs only if the action listener allows it; a denied action drops the message.
     */
    public void finalize(boolean allowed) {
        if(allowed) {
            // The guid is read at decision time, not at submit time, because the host may answer
            // later.
            String currentGuid = GetSocial.getInstance().getCurrentUser().getGuid();
            // If the current user changed since submit, send after reconnecting instead of
            // directly.
            if(this.userId.equals(currentGuid)) {
                this.parent.chat.doSend(this.msg);
            } else {
                this.parent.chat.reconnectAndSend(this.msg);
            }
        }

    }
}
