/*
 * Turns an entity picked from a list into a user and asks ChatManager to add that user to the
 * chat's current room. It then navigates back, and ChatAddUserObserver later receives the result.
 */
package im.getsocial.sdk.chat.UI.content;

import im.getsocial.sdk.chat.ChatManager;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;

class ChatAddUserListener implements CoreEntityList.OnCoreEntitySelectedListener {
    final Chat chat;

    ChatAddUserListener(Chat chat) {
        this.chat = chat;
    }

    public void onCoreEntitySelected(CoreEntity entity) {
        // The user is built from the selected entity with a null last argument.
        InternalUser user = new InternalUser(entity.getGuid(), entity.getDisplayName(), entity.getAvatarUrl(), null);
        // chatRoom is read at call time, so the add targets whatever room the chat holds at that
        // moment.
        ChatManager.getInstance().addUserToChatroom(user, this.chat.chatRoom, new ChatAddUserObserver(this, true));
        // Goes back at once, without waiting for the add to finish.
        this.chat.previous();
    }

    public void onCancel() {
    }
}
