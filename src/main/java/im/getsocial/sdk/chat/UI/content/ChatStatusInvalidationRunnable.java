/*
 * Drops the status message from both the Chat's room and its list adapter, then refreshes the list
 * when run.
 */
package im.getsocial.sdk.chat.UI.content;

class ChatStatusInvalidationRunnable implements Runnable {
    final Chat chat;

    ChatStatusInvalidationRunnable(Chat chat) {
        this.chat = chat;
    }

    /**
     * Clears the status message on room and adapter, then redraws the list.
     */
    public void run() {
        this.chat.chatRoom.invalidateStatusMessage();
        this.chat.chatRoomAdapter.invalidateStatusMessage();
        // This runs after both invalidations, so the redraw shows neither status message.
        this.chat.chatRoomAdapter.notifyDataSetChanged();
    }
}
