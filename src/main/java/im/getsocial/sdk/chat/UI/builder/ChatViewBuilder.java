package im.getsocial.sdk.chat.UI.builder;

import android.content.Context;

import com.google.gson.JsonObject;

import im.getsocial.sdk.chat.UI.content.Chat;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.util.GsonHelper;

/**
 * Chat View Builder.
 * <p>
 *   To create a Private chat UI you should use {@link #constructWithUserId(String)} or {@link #constructWithUserIdAndProviderId(String, String)}
 *   To create a Public chat UI you should use {@link #constructWithChatRoomId(String)} or {@link #constructWithRoomName(String)}
 * </p>
 * 
 * @see ChatListViewBuilder
 */
public class ChatViewBuilder extends ViewBuilder {
  /**
   * getContentView uses at most one of these. The order of precedence is providerId, then userId,
   * then chatRoomTopic, then roomName.
   */
  private String userId;
  private String providerId;
  private String chatRoomTopic;
  private String roomName;

  /**
   * Creates a View Builder for Private Chat View by User Id.
   * @param userId User ID to start Private Chat with
   * @return The {@link ChatViewBuilder}.
   */
  public static ChatViewBuilder constructWithUserId(String userId) {
    ChatViewBuilder chatViewBuilder = new ChatViewBuilder();
    chatViewBuilder.userId = userId;
    return chatViewBuilder;
  }

  /**
   * Creates a View Builder for Private Chat View by User Id and User providerId.
   * @param userId User ID to start Private Chat with
   * @param providerId Identity provider's ID.
   * @return The {@link ChatViewBuilder}.
   */
  public static ChatViewBuilder constructWithUserIdAndProviderId(String userId, String providerId) {
    ChatViewBuilder chatViewBuilder = new ChatViewBuilder();
    chatViewBuilder.userId = userId;
    chatViewBuilder.providerId = providerId;
    return chatViewBuilder;
  }

  /**
   * Creates a View Builder for Public Chat View by Topic.
   * @param chatRoomTopic ChatRoom Topic to start Public Chat with
   * @return The {@link ChatViewBuilder}.
   */
  public static ChatViewBuilder constructWithChatRoomId(String chatRoomTopic) {
    ChatViewBuilder chatViewBuilder = new ChatViewBuilder();
    chatViewBuilder.chatRoomTopic = chatRoomTopic;
    return chatViewBuilder;
  }

  /**
   * Creates a View Builder for Public Chat View by Room name.
   * @param roomName ChatRoom name to start or open Public Chat with
   * @return The {@link ChatViewBuilder}.
   */
  public static ChatViewBuilder constructWithRoomName(String roomName) {
    ChatViewBuilder chatViewBuilder = new ChatViewBuilder();
    chatViewBuilder.roomName = roomName;
    return chatViewBuilder;
  }

  protected ChatViewBuilder() {
  }

  /**
   * Overridden only to narrow the return type for chaining.
   */
  @Override
  public ChatViewBuilder setTitle(String title) {
    super.setTitle(title);
    return this;
  }

  @Override
  public void onSerialize(JsonObject jsonObject) {
    super.onSerialize(jsonObject);
    // The keys "provider" and "conversationId" differ from the field names, and onDeserialize must
    // read exactly these keys.
    GsonHelper.putOptProperty(jsonObject, "userId", userId);
    GsonHelper.putOptProperty(jsonObject, "provider", providerId);
    GsonHelper.putOptProperty(jsonObject, "conversationId", chatRoomTopic);
    GsonHelper.putOptProperty(jsonObject, "roomName", roomName);
  }

  @Override
  public void onDeserialize(JsonObject jsonObject) {
    super.onDeserialize(jsonObject);
    // A missing key restores its field as null, so a restored builder takes the same branch as the
    // one that was serialized.
    userId = GsonHelper.asString(jsonObject.get("userId"), null);
    providerId = GsonHelper.asString(jsonObject.get("provider"), null);
    chatRoomTopic = GsonHelper.asString(jsonObject.get("conversationId"), null);
    roomName = GsonHelper.asString(jsonObject.get("roomName"), null);
  }

  @Override
  protected void getContentView(final Context context, final OnContentViewListener listener) {
    final Chat chat;
    boolean isPrivateChat = true;
    // A non-null providerId selects this branch even when userId is null.
    if (providerId != null) {
      chat = Chat.constructWithUserIdAndProviderId(context, userId, providerId);
    } else if (userId != null) {
      chat = Chat.constructWithUserId(context, userId);
    } else if (chatRoomTopic != null) {
      // Topic and room-name chats are the public ones and go through OPEN_PUBLIC_CHAT.
      isPrivateChat = false;
      chat = Chat.constructWithChatRoomTopic(context, chatRoomTopic);
    } else if (roomName != null) {
      // The title is applied only in this branch.
      isPrivateChat = false;
      chat = Chat.constructForRoomName(context, roomName);
      if (getTitle() != null) {
        chat.setTitle(getTitle());
      }
    } else {
      // With none of the four fields set, the listener gets null at once and no action is
      // reported.
      listener.onContentView(null);
      return;
    }
    // The chat view is built before the action listener is asked. On refusal it is dropped and
    // null is delivered.
    if (GetSocial.getInstance().getOnActionPerformListener() != null) {
      GetSocial.getInstance().getOnActionPerformListener().onActionPerform(isPrivateChat ?
          GetSocial.Action.OPEN_PRIVATE_CHAT : GetSocial.Action.OPEN_PUBLIC_CHAT, new GetSocial.OnActionPerformListener.ActionFinalizer() {
        @Override
        public void finalize(boolean allow) {
          if (allow) {
            listener.onContentView(chat);
          } else {
            listener.onContentView(null);
          }
        }
      });
    } else {
      listener.onContentView(chat);
    }
  }
}
