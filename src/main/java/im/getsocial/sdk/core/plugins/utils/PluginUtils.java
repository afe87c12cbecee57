/*
 * Non-instantiable holder of the Source enum, whose only value is ChatRoomList.
 */
package im.getsocial.sdk.core.plugins.utils;

public final class PluginUtils {
    private PluginUtils() {
    }

    /**
     * Where an invite was started from, handed to the host's invite hook.
     */
    public enum Source {
        ChatRoomList
    }
}
