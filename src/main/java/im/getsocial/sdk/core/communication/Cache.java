/*
 * Process-wide singleton that keeps response bytes and their ETags under the same key. Both maps
 * are written together under the instance lock, so a reader holding that lock never sees them out
 * of step.
 */
package im.getsocial.sdk.core.communication;

import java.util.HashMap;

/**
 * In-memory store of server resources by their URL, as last received.
 */
public class Cache {
    private static final Cache instance = new Cache();

    private final HashMap<String, byte[]> entries = new HashMap<>();
    private final HashMap<String, String> etags = new HashMap<>();

    public static Cache getInstance() {
        return instance;
    }

    /**
     * A later call with the same key replaces both the data and its ETag.
     */
    public synchronized void cache(String key, String etag, byte[] data) {
        entries.put(key, data);
        etags.put(key, etag);
    }
}
