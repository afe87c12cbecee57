package im.getsocial.sdk.chat;

import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.List;

public class PublicChatRoom extends ChatRoom {

  private String name;
  private boolean canSubscribe;

  protected PublicChatRoom(List<InternalUser> participants, String name, String topic) {

    super(participants, topic);

    // The flag starts false and is set only by subscribe() and cleared only by unsubscribe().
    canSubscribe = false;
    this.name = name;
  }

  /**
   * Get the cached name of this chat room.
   * @return Name of this group chat as String
   */
  public String getName() {
    return name;
  }

  /**
   * In order to receive information including user join and leave events from this
   * PublicChatRoom a subscription is necessary.
   */
  public void subscribe (final OperationVoidCallback callback) {
    // The flag is set before the join request is sent, and onFailure leaves it set.
    setCanSubscribe(true);
    ChatManager.getInstance().joinRoom(this, new ChatGeneralObserver(true) {
      @Override
      protected void onSuccess(Object... arguments) {
        // The callback is optional, and a null callback is skipped on both outcomes.
        if (callback != null) {
          callback.onSuccess();
        }
      }

      @Override
      protected void onFailure(String error) {
        if (callback != null) {
          // The error string is wrapped in an Exception for the callback.
          callback.onFailure(new Exception(error));
        }
      }
    });
  }

  /**
   * Unsubscribe from the group chat and stop receiving event messages for this group.
   */
  public void unsubscribe(final OperationVoidCallback callback) {
    ChatManager.getInstance().leaveRoom(this, new ChatGeneralObserver(true) {
      @Override
      protected void onSuccess(Object... arguments) {
        // The flag is cleared only once the leave succeeds. On failure it keeps its previous
        // value.
        setCanSubscribe(false);
        if (callback != null) {
          callback.onSuccess();
        }
      }

      @Override
      protected void onFailure(String error) {
        if (callback != null) {
          callback.onFailure(new Exception(error));
        }
      }
    });
  }

  /**
   * Check if this group chat is subscribed.
   * @return True if this group is subscribed and is receiving updates of participants changes.
   */
  public boolean isSubscribed() {
    // This reflects what ChatManager has recorded, not the canSubscribe flag.
    return ChatManager.getInstance().hasSubscribedChatroom(this);
  }

  protected void setName(String name) {
    this.name = name;
  }

  protected boolean isCanSubscribe() {
    return canSubscribe;
  }

  protected void setCanSubscribe(boolean canSubscribe) {
    this.canSubscribe = canSubscribe;
  }

}
