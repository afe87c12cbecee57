package im.getsocial.sdk.core.resources.entities;

import im.getsocial.sdk.core.strings.Localisation;

public class InternalUser extends CoreEntity {
    private RelationshipsSummary relationshipsSummary;

    public InternalUser(String guid, String displayName, String avatarUrl, RelationshipsSummary relationshipsSummary) {
        this.guid = guid;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
        this.relationshipsSummary = relationshipsSummary;
    }

    /**
     * Null when the server sent none.
     */
    public RelationshipsSummary getRelationshipsSummary() {
        return relationshipsSummary;
    }

    public static class RelationshipsSummary {
        private int numberOfFollowed;

        public int getNumberOfFollowed() {
            return numberOfFollowed;
        }
    }

    /**
     * A user's presence as the chat server reports it.
     */
    public enum PresenceType {
        OFFLINE(0),
        ONLINE(1),
        UNKNOWN(1000);

        private final int intValue;

        PresenceType(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        public static PresenceType fromInt(int value) {
            for (PresenceType type : values()) {
                if (type.intValue == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public static class Presence {
        /**
         * The label shown beside a presence badge; empty for an unknown presence.
         */
        public static String getPresenceText(PresenceType presenceType) {
            switch (presenceType) {
                case ONLINE:
                    return Localisation.getLanguageStrings().PresenceOnline;
                case OFFLINE:
                    return Localisation.getLanguageStrings().PresenceOffline;
                default:
                    return "";
            }
        }
    }
}
