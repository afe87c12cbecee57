/*
 * A process-wide store keyed by entity type, holding at most one APP and one USER entry. put
 * replaces any entry of the same type. All map access is synchronized on the single Session.
 * Entity's fields are final, so a reader never sees a half-updated entry.
 */
package im.getsocial.sdk.core;

import java.util.EnumMap;

/**
 * The signed-in entities of this process: the app and the user, each with its guid, secret and
 * parsed resource.
 */
public class Session {
    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static final Session instance = new Session();

    private final EnumMap<Entity.Type, Entity> entities = new EnumMap<>(Entity.Type.class);

    public static Session getInstance() {
        return instance;
    }

    public synchronized Entity get(Entity.Type type) {
        return entities.get(type);
    }

    public synchronized boolean has(Entity.Type type) {
        return entities.containsKey(type);
    }

    /**
     * Goes through the synchronized has, so it needs no lock of its own.
     */
    public boolean isUserInSession() {
        return has(Entity.Type.USER);
    }

    /**
     * A new Entity is built each time, so an Entity a caller already holds keeps its old values.
     */
    public synchronized void put(Entity.Type type, String guid, String secret, Object resource) {
        entities.put(type, new Entity(guid, secret, resource));
    }

    public static class Entity {
        private final String guid;
        private final String secret;
        private final Object resource;

        Entity(String guid, String secret, Object resource) {
            this.guid = guid;
            this.secret = secret;
            this.resource = resource;
        }

        public String getGuid() {
            return guid;
        }

        public String getSecret() {
            return secret;
        }

        public Object getResource() {
            return resource;
        }

        public enum Type {
            APP,
            USER
        }
    }
}
