/*
 * Holds an immutable guid and display name, both set once in the constructor and accepted as
 * given, null included.
 */
package im.getsocial.sdk.core;

/**
 * A user as the host sees it: guid and display name.
 */
public class User {
    private final String guid;
    private final String displayName;

    public User(String guid, String displayName) {
        this.guid = guid;
        this.displayName = displayName;
    }

    public String getGuid() {
        return guid;
    }

    public String getDisplayName() {
        return displayName;
    }
}
