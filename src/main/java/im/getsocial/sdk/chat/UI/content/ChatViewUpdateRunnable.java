/*
 * When run, matches the Chat screen's views to the WAMP client's connection state. Connected shows
 * the message list, and the input once a room is set. Disconnected leaves only the no-connection
 * view.
 */
package im.getsocial.sdk.chat.UI.content;

import android.view.View;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;

class ChatViewUpdateRunnable implements Runnable {
    final Chat chat;

    ChatViewUpdateRunnable(Chat chat) {
        this.chat = chat;
    }

    public void run() {
        // The state is read when the runnable runs, so posting it after a connection change shows
        // the state at that moment.
        boolean connected = GSWAMPClient.getInstance().isConnected();
        if(connected) {
            this.chat.noConnectionView.setVisibility(View.GONE);
            this.chat.overscrollingListView.setVisibility(View.VISIBLE);
            // Input stays hidden until setChatRoomWasCalled is true.
            this.chat.input.setVisibility(this.chat.setChatRoomWasCalled?View.VISIBLE:View.GONE);
        } else {
            // Offline stops loading, shows the no-connection view and hides both list and input.
            this.chat.setLoading(false);
            this.chat.noConnectionView.setVisibility(View.VISIBLE);
            this.chat.overscrollingListView.setVisibility(View.GONE);
            this.chat.input.setVisibility(View.GONE);
        }

    }
}
