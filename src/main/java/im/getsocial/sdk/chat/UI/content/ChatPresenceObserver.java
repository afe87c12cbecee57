/*
 * Sets the chat's presence value for one user from a presence lookup and then redraws the title
 * badge. A result for which GsonHelper.isNull is true, or a failed request, sets presence to
 * OFFLINE, and the badge is refreshed on every outcome.
 */
package im.getsocial.sdk.chat.UI.content;

import com.google.gson.JsonObject;

import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.GsonHelper;

// Retrieved presence of the user
class ChatPresenceObserver extends ChatGeneralObserver {
    final Chat chat;
    final String guid;

    ChatPresenceObserver(Chat chat, boolean listenOnMainThread, String guid) {
        super(listenOnMainThread);
        this.chat = chat;
        this.guid = guid;
    }

    protected void onSuccess(Object... results) {
        JsonObject presences = (JsonObject)results[0];
        // When GsonHelper.isNull is true for the result, presence falls back to OFFLINE in the
        // else branch.
        if(!GsonHelper.isNull(presences)) {
            // Presence is read under the guid this observer was built with and mapped through
            // PresenceType.fromInt.
            this.chat.presence = InternalUser.PresenceType.fromInt(presences.get(this.guid).getAsInt());
        } else {
            this.chat.presence = InternalUser.PresenceType.OFFLINE;
        }

        this.chat.refreshTitleBadge();
    }

    protected void onFailure(String error) {
        this.chat.presence = InternalUser.PresenceType.OFFLINE;
        this.chat.refreshTitleBadge();
    }
}
