package im.getsocial.sdk.chat;

import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.List;

public class PrivateChatRoom extends ChatRoom {

  protected PrivateChatRoom(List<InternalUser> participants, String topic) {
    super(participants, topic);
  }

  /**
   * Get the other participant which is part of this private chat.
   * @return User representation of the other participant or null if there is none.
   */
  public InternalUser getOtherParticipant() {
    List<InternalUser> otherParticipants = getOtherParticipants();
    // Only the first of the other participants is returned. With none, the result is null.
    return otherParticipants.isEmpty() ? null : otherParticipants.get(0);
  }



}
