/*
 * Forwards the room adapter's avatar long-press callback to the chat screen, passing the pressed
 * user through unchanged.
 */
package im.getsocial.sdk.chat.UI.content;

import im.getsocial.sdk.chat.ChatRoomAdapter;
import im.getsocial.sdk.core.resources.entities.InternalUser;

class ChatAvatarLongClickListener implements ChatRoomAdapter.ChatRoomAdapterListener {
    /**
     * The chat screen that shows the dialog.
     */
    final Chat chat;

    ChatAvatarLongClickListener(Chat chat) {
        this.chat = chat;
    }

    /**
     * A long press on an avatar opens the remove-user dialog for that user.
     */
    public void avatarLongClicked(InternalUser user) {
        this.chat.showRemoveUserDialog(user);
    }
}
