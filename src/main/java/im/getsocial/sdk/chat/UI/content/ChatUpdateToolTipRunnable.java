/*
 * When run, shows the Chat's tooltip with the localised ChatMessageUpdateGame text.
 */
package im.getsocial.sdk.chat.UI.content;

import im.getsocial.sdk.core.strings.Localisation;

class ChatUpdateToolTipRunnable implements Runnable {
    final Chat chat;

    ChatUpdateToolTipRunnable(Chat chat) {
        this.chat = chat;
    }

    /**
     * Wrapped in a Runnable so showing the update tooltip can be scheduled.
     */
    public void run() {
        // The string is looked up at run time, so it follows the language current at that moment.
        this.chat.showToolTip(Localisation.getLanguageStrings().ChatMessageUpdateGame);
    }
}
