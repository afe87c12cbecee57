package im.getsocial.sdk.chat.UI.content;

import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;

class Chat$22$1 extends ChatGeneralObserver {
    final Chat$22 parent;

    Chat$22$1(Chat$22 parent, boolean flag) {
        super(flag);
        this.parent = parent;
    }

    /**
     * The room returned after adding a user replaces chatRoom; failures are ignored.
     */
    protected void onSuccess(Object... results) {
        this.parent.chat.chatRoom = (ChatRoom)results[0];
    }

    protected void onFailure(String error) {
    }
}
