package im.getsocial.sdk.chat;

import im.getsocial.sdk.core.resources.entities.InternalUser.PresenceType;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the message content for all event-based messages
 * A message can be a text, a typing status or a presence status.
 * Use {@link #getContentTypeAsString} to get the type of the content.
 * Depending on the type of content the according sub-method can be called to retrieve more details.
 */
public class ChatMessageContent {

  private static final String KEY_PRESENCE_TYPE = "KEY_PRESENCE_TYPE";
  private static final String KEY_TYPING_STATUS = "KEY_TYPING_STATUS";
  private static final String KEY_TYPING_STATUS_TIMEOUT = "KEY_TYPING_STATUS_TIMEOUT";
  private static final String KEY_TEXT = "KEY_TEXT";

  private static final String JSON_ATTRIBUTE_VALUE_TYPE_TEXT = "text";
  private static final String JSON_ATTRIBUTE_VALUE_TYPE_TYPING_STATUS = "status";
  private static final String JSON_ATTRIBUTE_VALUE_TYPE_PRESENCE = "presence";


  /**
   * Several keys may coexist, but getContentTypeAsString reports only one kind, with text taking
   * precedence.
   */
  private Map<String, Object> rawContent = new HashMap<String, Object>();

  /**
   * Creates a new {@link ChatMessageContent} with given text.
   * This text will be stored and can be retrieved again with {@link #getText}.
   * @param text The actual text to be send
   * @return Text content with that text
   */
  public static ChatMessageContent createWithText(String text) {
    // Rejecting null here means hasText() is true for every content this factory builds.
    if (text == null) {
      throw new IllegalArgumentException("Text cannot be null");
    }
    ChatMessageContent content = new ChatMessageContent();
    content.rawContent.put(KEY_TEXT, text);

    return content;
  }

  /**
   * Get the sent text.
   * If the message content does not contain text the returning string will be empty.
   * You can check the message type with the method {@link #hasText()} to figure out what content is stored.
   * @return Sent text, never null
   */
  public String getText() {
    // An absent key yields an empty string, so callers never receive null.
    return rawContent.get(KEY_TEXT) != null ? (String)rawContent.get(KEY_TEXT) : "";
  }

  public boolean hasText() {
    return rawContent.get(KEY_TEXT) != null ? true : false;
  }

  /**
   * Create new {@link ChatMessageContent} with a typing status attached to.
   * This will indicate if the user is typing or has stopped typing.
   * @param status Status of the typing event
   * @param timeout timeout of the status
   * @return Typing status with that status and timeout
   */
  protected static ChatMessageContent createWithTypingStatus(TypingStatus status, int timeout) {
    ChatMessageContent content = new ChatMessageContent();
    // Only the int value is stored, and getTypingStatus maps it back through fromInt. A null
    // status throws here.
    content.rawContent.put(KEY_TYPING_STATUS, status.getIntValue());
    // getTypingStatus needs this key as well as the status key, or it answers UNKNOWN.
    content.rawContent.put(KEY_TYPING_STATUS_TIMEOUT, timeout);

    return content;
  }

  /**
   * Create a new {@link ChatMessageContent} with a presence status.
   * @param status Status of the user
   * @return Presence status of giving status
   */
  protected static ChatMessageContent createWithPresenceType(PresenceType status) {
    ChatMessageContent content = new ChatMessageContent();
    // Stored as an int and converted back in getPresenceStatus. A null status throws here.
    content.rawContent.put(KEY_PRESENCE_TYPE, status.getIntValue());

    return content;
  }

  /**
   * Sets the text.
   * @param text Text to be set
   */
  protected void setText (String text) {
    this.rawContent.put(KEY_TEXT, text);
  }


  protected boolean hasTypingStatus() {
    return rawContent.get(KEY_TYPING_STATUS) != null ? true : false;
  }

  /**
   * Get the typing status of this message.
   * Returns {@link TypingStatus#UNKNOWN} if this message does not contain both a typing status and a timeout.
   * @return Contained status, never null.
   */
  protected TypingStatus getTypingStatus() {
    if (rawContent.get(KEY_TYPING_STATUS) != null && rawContent.get(KEY_TYPING_STATUS_TIMEOUT) != null) {
      // The stored value is unboxed from Integer, so this key must hold an Integer.
      return TypingStatus.fromInt((Integer)rawContent.get(KEY_TYPING_STATUS));
    }
    return TypingStatus.UNKNOWN;
  }

  protected int getTypingStatusTimeout() {
    // With no timeout stored, this returns 0 rather than failing.
    return rawContent.get(KEY_TYPING_STATUS_TIMEOUT) != null ? (Integer)rawContent.get(KEY_TYPING_STATUS_TIMEOUT) : 0;
  }

  protected boolean hasPresenceStatus() {
    return rawContent.get(KEY_PRESENCE_TYPE) != null ? true : false;
  }

  /**
   * Get the presence status of this message.
   * Returns {@link PresenceType#UNKNOWN} if this message does not contain a presence status.
   * @return Contained presence status, never null.
   */
  protected PresenceType getPresenceStatus() {
    // An absent key gives UNKNOWN instead of a null.
    return rawContent.get(KEY_PRESENCE_TYPE) != null ? PresenceType.fromInt((Integer)rawContent.get(KEY_PRESENCE_TYPE)) : PresenceType.UNKNOWN;
  }

  /**
   * Depending on the content of this object, the method returns the type of it
   * @return the type of content this object is, as string
   */
  protected String getContentTypeAsString() {
    // The checks run in a fixed order: text, then typing status, then presence. Content with none
    // of them returns an empty string.
    return hasText() ? JSON_ATTRIBUTE_VALUE_TYPE_TEXT :
      hasTypingStatus() ? JSON_ATTRIBUTE_VALUE_TYPE_TYPING_STATUS :
        hasPresenceStatus() ? JSON_ATTRIBUTE_VALUE_TYPE_PRESENCE : "";
  }
}
