/*
 * Posted to the list view after the earlier history is shown, it tells the observer's overscroll
 * listener that the load has finished.
 */
package im.getsocial.sdk.chat.UI.content;

class ChatEarlierHistoryDoneRunnable implements Runnable {
    final ChatEarlierHistoryObserver parent;

    ChatEarlierHistoryDoneRunnable(ChatEarlierHistoryObserver parent) {
        this.parent = parent;
    }

    public void run() {
        // Tells the list the overscroll load is done, after the queued selection change.
        this.parent.listener.onOverscrollActionDone();
    }
}
