package im.getsocial.sdk.chat.UI.content;

class Chat$OverscrollView$1$1 implements Runnable {
    final Chat$OverscrollView$1 parent;

    Chat$OverscrollView$1$1(Chat$OverscrollView$1 parent) {
        this.parent = parent;
    }

    public void run() {
        // Tells the list the overscroll load is done, after the queued selection change.
        this.parent.listener.onOverscrollActionDone();
    }
}
