package im.getsocial.sdk.core.resources.entities;

/**
 * Anything the server names with a guid and shows with a name and an avatar.
 */
public class CoreEntity {
    protected String guid;
    protected String displayName;
    protected String avatarUrl;

    public String getGuid() {
        return guid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
