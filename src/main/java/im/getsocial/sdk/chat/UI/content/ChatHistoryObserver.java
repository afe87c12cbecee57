/*
 * Applies the first load of a room's chat history to the chat screen. An empty result shows the
 * new-chat tooltip. A non-empty one fills both the room and the adapter, hides the tooltip,
 * scrolls the list and marks the room read. Every path, failure included, clears both loading
 * flags.
 */
package im.getsocial.sdk.chat.UI.content;

import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.core.strings.Localisation;

import java.util.ArrayList;

class ChatHistoryObserver extends ChatGeneralObserver {
    final Chat chat;

    ChatHistoryObserver(Chat chat, boolean listenOnMainThread) {
        super(listenOnMainThread);
        this.chat = chat;
    }

    protected void onSuccess(Object... results) {
        // results[0] is expected to be a list, and its size picks the branch.
        ArrayList messages = (ArrayList)results[0];
        // An empty history leaves chatRoom's messages untouched, shows the new-chat tooltip and
        // skips marking the room read.
        if(messages.size() == 0) {
            this.chat.setLoading(false);
            this.chat.loadingChatHistory = false;
            this.chat.showToolTip(Localisation.getLanguageStrings().NewChatToolTip);
            this.chat.updateView();
        } else {
            // The same list object is given to both the room and the adapter.
            this.chat.chatRoom.setMessages(messages);
            this.chat.chatRoomAdapter.setMessages(messages);
            this.chat.hideToolTip();
            this.chat.updateView();
            // Scrolls to the row after the loaded messages, 16 scaled units from the top; with 10
            // messages the position is 12.
            this.chat.overscrollingListView.setSelectionFromTop(messages.size() + 2, this.chat.scale(16.0F));
            this.chat.setLoading(false);
            this.chat.loadingChatHistory = false;
            this.chat.markRoomAsRead();
        }
    }

    protected void onFailure(String error) {
        // Failure only resets the loading flags.
        this.chat.setLoading(false);
        this.chat.loadingChatHistory = false;
    }
}
