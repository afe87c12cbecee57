/*
 * Calls the optional chat module purely by reflection, loading its classes by name so callers work
 * whether or not the module is present. Each public method resolves a class and method, invokes
 * them, and on caught reflection failures logs and returns a neutral value: null, 0, false or
 * nothing. The monitor helpers share getUnreadChatRoomsCountMonitorClass and
 * getUnreadChatRoomsCountMonitorInstance, which resolve the class and singleton again on every
 * call instead of caching them.
 */
package im.getsocial.sdk.core.introspection;

import im.getsocial.sdk.core.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GetSocialChatWrapper {
    private static final String TAG = "GetSocialChatWrapper";
    private static final String GET_SOCIAL_CHAT_CLASS_NAME = "im.getsocial.sdk.chat.GetSocialChat";
    private static final String UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME = "im.getsocial.sdk.chat.notification.UnreadChatRoomsCountMonitor";

    /**
     * Returns whatever the static getInstance returns, or null when the class or method is missing
     * or the call fails. Exceptions thrown inside getInstance arrive wrapped as
     * InvocationTargetException.
     */
    public static Object getGetSocialChatInstance() {
        try {
            Class getSocialChatClass = Class.forName(GET_SOCIAL_CHAT_CLASS_NAME);
            Method getInstanceMethod = getSocialChatClass.getMethod("getInstance");
            return getInstanceMethod.invoke(null);

        } catch (ClassNotFoundException e) {
            Log.i(TAG, "Failed to find class " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);

        } catch (NoSuchMethodException e) {
            Log.i(TAG, "Failed to find getInstance " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);

        } catch (IllegalAccessException e) {
            Log.d(TAG, "Illegal access " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);

        } catch (InvocationTargetException e) {
            Log.i(TAG, "Failed to invoke getInstance on " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);

        }

        return null;
    }

    /**
     * The method is resolved before the instance is fetched, so a missing method is logged and 0
     * returned even when no instance exists. A null instance also leaves the result at 0.
     */
    public static int getUnreadConversationsCount() {
        int unreadConversationsCount = 0;
        try {
            Class getSocialChat = Class.forName(GET_SOCIAL_CHAT_CLASS_NAME);
            Method getUnreadConversationsCount = getSocialChat.getMethod("getUnreadConversationsCount");

            Object getSocialChatInstance = getGetSocialChatInstance();
            if (getSocialChatInstance != null) {
                // The (int) cast unboxes the Integer that invoke returns.
                unreadConversationsCount = (int) getUnreadConversationsCount.invoke(getSocialChatInstance);
            }
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "Failed to find class " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        } catch (NoSuchMethodException e) {
            Log.i(TAG, "Failed to find getUnreadConversationsCount " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        } catch (IllegalAccessException e) {
            Log.d(TAG, "Illegal access " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        } catch (InvocationTargetException e) {
            Log.i(TAG, "Failed to invoke getUnreadConversationsCount on " + GET_SOCIAL_CHAT_CLASS_NAME + " : " + e);
        }
        return unreadConversationsCount;
    }

    /**
     * Returns null when the monitor class cannot be loaded. The public monitor helpers test for
     * that null and return early.
     */
    private static Class<?> getUnreadChatRoomsCountMonitorClass() {
        try {
            return Class.forName(UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME);

        } catch (ClassNotFoundException e) {
            Log.d(TAG, "Failed to find class " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);
        }
        return null;
    }

    /**
     * Invokes the monitor's static getInstance and returns null when the lookup or the call fails.
     */
    private static Object getUnreadChatRoomsCountMonitorInstance() {
        try {
            Class<?> unreadChatRoomsCountMonitorClass = getUnreadChatRoomsCountMonitorClass();
            Method getInstanceMethod = unreadChatRoomsCountMonitorClass.getMethod("getInstance");

            return getInstanceMethod.invoke(null);

        } catch (NoSuchMethodException e) {
            Log.i(TAG, "Failed to find getInstance " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);

        } catch (IllegalAccessException e) {
            Log.d(TAG, "Illegal access " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);

        } catch (InvocationTargetException e) {
            Log.i(TAG, "Failed to invoke getInstance on " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);

        }

        return null;
    }

    /**
     * Falls back to 0 when chat is absent or on caught reflection failures.
     */
    public static int getUnreadChatRoomsCountMonitorInstanceGetNumber() {
        try {
            Class<?> unreadChatRoomsCountMonitorClass = getUnreadChatRoomsCountMonitorClass();
            // An absent monitor class gives 0, with only the debug log from the class lookup.
            if (unreadChatRoomsCountMonitorClass == null) {
                return 0;
            }
            Method getNumberMethod = unreadChatRoomsCountMonitorClass.getMethod("getNumber");

            // getNumber is called on a newly looked-up monitor instance each time, and the cast
            // unboxes the result.
            return (int) getNumberMethod.invoke(getUnreadChatRoomsCountMonitorInstance());

        } catch (NoSuchMethodException e) {
            Log.i(TAG, "Failed to find getNumber " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);

        } catch (IllegalAccessException e) {
            Log.d(TAG, "Illegal access " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);

        } catch (InvocationTargetException e) {
            Log.i(TAG, "Failed to invoke getNumber on " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);

        }
        return 0;
    }

    public static void unreadChatRoomsCountMonitorInstanceAddListener(Object listener) {
        try {
            Class<?> unreadChatRoomsCountMonitorClass = getUnreadChatRoomsCountMonitorClass();
            if (unreadChatRoomsCountMonitorClass == null) {
                return;
            }
            // getMethod matches parameter types exactly, so the monitor must declare
            // addListener(Object). A narrower parameter type ends in a logged
            // NoSuchMethodException, and the listener is not added.
            Method addListenerMethod = unreadChatRoomsCountMonitorClass.getMethod("addListener", Object.class);

            addListenerMethod.invoke(getUnreadChatRoomsCountMonitorInstance(), listener);

        } catch (NoSuchMethodException e) {
            Log.i(TAG, "Failed to find addListener " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);

        } catch (IllegalAccessException e) {
            Log.d(TAG, "Illegal access " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);

        } catch (InvocationTargetException e) {
            Log.i(TAG, "Failed to invoke addListener on " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);

        }
    }

    public static void unreadChatRoomsCountMonitorInstanceRemoveListener(Object listener) {
        try {
            Class<?> unreadChatRoomsCountMonitorClass = getUnreadChatRoomsCountMonitorClass();
            if (unreadChatRoomsCountMonitorClass == null) {
                return;
            }
            // Uses the same exact Object-typed lookup as the add helper and returns silently when
            // the class is missing.
            Method removeListenerMethod = unreadChatRoomsCountMonitorClass.getMethod("removeListener", Object.class);

            removeListenerMethod.invoke(getUnreadChatRoomsCountMonitorInstance(), listener);

        } catch (NoSuchMethodException e) {
            Log.i(TAG, "Failed to find removeListener " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);

        } catch (IllegalAccessException e) {
            Log.d(TAG, "Illegal access " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);

        } catch (InvocationTargetException e) {
            Log.i(TAG, "Failed to invoke removeListener on " + UNREAD_CHAT_ROOMS_COUNT_MONITOR_CLASS_NAME + " : " + e);

        }
    }

    /**
     * Catches any Exception, not only reflection ones, and returns false with nothing logged. This
     * covers a missing class or method and a failure inside getInstance or isEnabled.
     */
    public static boolean isChatEnabled() {
        try {
            Class getSocialChatClass = Class.forName(GET_SOCIAL_CHAT_CLASS_NAME);
            Method getInstanceMethod = getSocialChatClass.getMethod("getInstance");
            Object getSocialChatInstance = getInstanceMethod.invoke(null);

            Method isEnabledMethod = getSocialChatClass.getMethod("isEnabled");

            // If getInstance returned null, invoking the instance method isEnabled throws
            // NullPointerException, which the catch turns into false.
            return (boolean) isEnabledMethod.invoke(getSocialChatInstance);
        } catch (Exception e) {
            // chat module unavailable: treated as disabled
        }
        return false;
    }
}
