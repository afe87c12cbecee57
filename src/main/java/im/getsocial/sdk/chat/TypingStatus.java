package im.getsocial.sdk.chat;

/**
 * Different typing status indicate how the user is currently interacting with a given {@link ChatRoom}.
 *
 * Internally these are represented as integers: 2 for typing and 1 for not typing.<br>
 * Use {@link #getIntValue()} to retrieve internal value and {@link #fromInt(int)} to retrieve the typing status from it´s value.
 * <br>
 * <br>
 * <b>NOT_TYPING</b><br>
 * Indicate that the user has stopped typing or is not typing yet<br>
 * <br>
 * <b>TYPING</b><br>
 * Indicates the user is typing a message<br>
 * <br>
 * <b>UNKNOWN</b><br>
 * Returned for a typing status value this SDK does not support. Depending on implementation this status can be treated as <code>TYPING</code> or <code>NOT_TYPING</code>.<br>
 */
public enum TypingStatus {
  
  /**
   * fromInt maps the stored int back to a status, so these values must stay unique.
   */
  NOT_TYPING(1),
  TYPING(2),
  /**
   * Since UNKNOWN has its own value, fromInt(1000) returns UNKNOWN as a match, not as a fallback.
   */
  UNKNOWN(1000);

  int intValue;

  TypingStatus(int intValue) {
    this.intValue = intValue;
  }

  /**
   * Get the internal integer value of this typing status.
   * @return The value of this status as int
   */
  public final int getIntValue() {
    return this.intValue;
  }

  /**
   * Get the typing status of an int.
   * If the int does not refer to a typing status known to this sdk {@link #UNKNOWN} is returned.
   * @param value the value as int
   * @return The status as object
   */
  public static TypingStatus fromInt(int value) {
    // This is a linear scan, and the unique values make the first match the only one.
    for (TypingStatus status : TypingStatus.values()) {
      if (status.intValue == value) {
        return status;
      }
    }
    // Any unmatched value falls through to here. For example, fromInt(3) or fromInt(0) gives
    // UNKNOWN.
    return UNKNOWN;
  }

}
