package im.getsocial.sdk.chat.UI.builder;

import android.content.Context;

import im.getsocial.sdk.chat.UI.content.ChatList;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ViewBuilder;

/**
 * ChatList View Builder.
 *
 * @see ChatViewBuilder
 */
public class ChatListViewBuilder extends ViewBuilder {

  /**
   * Creates a View Builder for Chat List view. For detailed methods see {@link ViewBuilder}
   *
   * @return The {@link ChatListViewBuilder}.
   */
  public static ChatListViewBuilder construct() {
    return new ChatListViewBuilder();
  }

  protected ChatListViewBuilder() {
  }

  /**
   * Overridden only to narrow the return type, so chained calls keep this builder's type.
   */
  @Override
  public ChatListViewBuilder setTitle(String title) {
    super.setTitle(title);
    return this;
  }

  @Override
  protected void getContentView(final Context context, final OnContentViewListener listener) {
    final ChatList chatList = new ChatList(context);
    if (getTitle() != null) {
      chatList.setTitle(getTitle());
    }
    // With an action listener set, the list is handed over only if OPEN_CHAT_LIST is allowed; a
    // refusal closes the list and delivers null instead of the view.
    if (GetSocial.getInstance().getOnActionPerformListener() != null) {
      GetSocial.getInstance().getOnActionPerformListener().onActionPerform(GetSocial.Action.OPEN_CHAT_LIST, new GetSocial.OnActionPerformListener.ActionFinalizer() {
        @Override
        public void finalize(boolean allow) {
          if (allow) {
            listener.onContentView(chatList);
          } else {
            chatList.onClose();
            listener.onContentView(null);
          }
        }
      });
    } else {
      listener.onContentView(chatList);
    }
  }
}
