/*
 * Reacts to each connection state change of the WAMP client by refreshing the chat screen, and
 * reloads the chat history after a connection is made.
 */
package im.getsocial.sdk.chat.UI.content;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;

import rx.functions.Action1;

// WAMP Connection state listener
class ChatConnectionStateListener implements Action1<GSWAMPClient.ConnectionState> {
    /**
     * The chat screen that provides both the history reload and the view refresh.
     */
    final Chat chat;

    ChatConnectionStateListener(Chat chat) {
        this.chat = chat;
    }

    /**
     * History reloads only on CONNECTED; the view updates on every state change.
     */
    public void call(GSWAMPClient.ConnectionState state) {
        if(state == GSWAMPClient.ConnectionState.CONNECTED) {
            this.chat.reloadChatHistory();
        }

        this.chat.updateView();
    }
}
