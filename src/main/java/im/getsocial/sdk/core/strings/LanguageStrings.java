package im.getsocial.sdk.core.strings;

/**
 * The texts the SDK shows, in English, named as the screens read them.
 */
public class LanguageStrings {
    public String ViewLikeLink = "like";
    public String ViewLikesLink = "likes";
    public String ViewCommentLink = "comment";
    public String ViewCommentsLink = "comments";
    public String LikeButton = "Like";
    public String UnlikeButton = "Unlike";
    public String CommentsTitle = "Comments";
    public String CommentsPostPlaceholder = "Write a comment...";
    public String TimestampYesterday = "Yesterday";
    public String UnsupportedMessageType = "This message can't be shown. Update the game to see it.";
    public String ChatViewTimestampYesterday = "yesterday";
    public String ChatMessageUpdateGame = "A new message can't be shown. Update the game to see it.";
    public String NewChatToolTip = "Say hello to start the chat!";
    public String ChatListTitle = "Chats";
    public String ChatListBlockUser = "Block user";
    public String ChatInputPlaceholder = "Write a message...";
    public String ChatAddUser = "Add user";
    public String ChatRemoveUser = "Remove user";
    public String InviteFriends = "Invite friends";
    public String ProfileSendChatMessageButton = "Start a chat";
    public String ChatListPlaceholderTitle = "No chats yet";
    public String ChatListPlaceholderMessage = "Chats with your friends will show up here.";
    public String ConnectionLostTitle = "No connection";
    public String ConnectionLostMessage = "Check your internet connection and try again.";
    public String PresenceOnline = "Online";
    public String PresenceOffline = "Offline";
    public String ErrorNoInternetConnection = "No internet connection.";
    public String ErrorGenericErrorOccurred = "Something went wrong. Please try again.";
}
