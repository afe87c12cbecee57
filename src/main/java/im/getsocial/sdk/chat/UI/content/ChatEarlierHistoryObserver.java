/*
 * Handles the result of fetching an older page of chat history, which overscrolling the list
 * starts. On success it stores the page in the room, puts it in front of the adapter's messages,
 * hides the spinner, restores the scroll position and then signals done. On failure it only hides
 * the spinner and signals done. Both paths must reach the listener, or the overscroll action stays
 * open.
 */
package im.getsocial.sdk.chat.UI.content;

import android.view.View;

import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.core.UI.components.OverscrollingListView;

import java.util.ArrayList;

// Observer for loading earlier chat history
class ChatEarlierHistoryObserver extends ChatGeneralObserver {
    /**
     * Gives access to the chat, the progress bar and the point offset used to restore the scroll
     * position.
     */
    final Chat.OverscrollView view;
    final OverscrollingListView.OnOverscrollActionDoneListener listener;

    ChatEarlierHistoryObserver(Chat.OverscrollView view, boolean listenOnMainThread, OverscrollingListView.OnOverscrollActionDoneListener listener) {
        super(listenOnMainThread);
        this.view = view;
        this.listener = listener;
    }

    protected void onSuccess(Object... results) {
        ArrayList messages = (ArrayList)results[0];
        // Counted before current messages are appended, so it covers only the earlier page.
        int loadedCount = messages.size();
        this.view.chat.chatRoom.addMessages(messages);
        // the loaded messages go before the ones already shown
        messages.addAll(this.view.chat.chatRoomAdapter.getMessages());
        // The adapter receives the merged list with the older page first: 20 loaded messages plus
        // 30 already shown gives 50, and the former first row moves to index 20.
        this.view.chat.chatRoomAdapter.setMessages(messages);
        this.view.chat.chatRoomAdapter.notifyDataSetChanged();
        this.view.progressBar.setVisibility(View.GONE);
        // Keeps the former top row in place: with 20 loaded messages the position is 22, offset by
        // point plus 16 scaled units.
        this.view.chat.overscrollingListView.setSelectionFromTop(loadedCount + 2, this.view.point + this.view.chat.scale(16.0F));
        // Posted so the done callback runs after the selection change.
        this.view.chat.overscrollingListView.post(new ChatEarlierHistoryDoneRunnable(this));
    }

    @Override
    protected void onFailure(String error) {
        // Failure hides the spinner and ends the action, so a later pull can load again.
        this.view.progressBar.setVisibility(View.GONE);
        this.listener.onOverscrollActionDone();
    }
}
