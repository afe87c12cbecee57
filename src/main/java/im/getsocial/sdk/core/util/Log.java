package im.getsocial.sdk.core.util;

/**
 * Static logging front for the SDK. A one-argument call logs under the SDK's own tag; the other
 * forms take a tag first and format the message with the trailing arguments.
 */
public final class Log {
    private static final String TAG = "GetSocial";

    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void d(String tag, String format, Object... args) {
        android.util.Log.d(tag, format(format, args));
    }

    public static void v(String message) {
        android.util.Log.v(TAG, message);
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void i(String tag, String format, Object... args) {
        android.util.Log.i(tag, format(format, args));
    }

    public static void e(String message) {
        android.util.Log.e(TAG, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String format, Object... args) {
        android.util.Log.e(tag, format(format, args));
    }

    public static void e(String tag, Throwable throwable, String format, Object... args) {
        android.util.Log.e(tag, format(format, args), throwable);
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }
}
