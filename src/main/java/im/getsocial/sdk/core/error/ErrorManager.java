/*
 * Static-only helper. error logs the localised message for the given Error and then shows the same
 * text as a short toast.
 */
package im.getsocial.sdk.core.error;

import android.content.Context;
import android.widget.Toast;

import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;

/**
 * Tells the user about an error with a short toast in their language.
 */
public final class ErrorManager {
    private static final String TAG = ErrorManager.class.getSimpleName();

    private ErrorManager() {
    }

    public static void error(Context context, Error error) {
        String message = error.getMessage();
        Log.e(TAG, message);
        // The toast needs a thread with a Looper. Operation observers created with true, such as
        // the one in Activity.toggleLike, call this on the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public enum Error {
        NoInternetConnection,
        GenericErrorOccurred;

        public String getMessage() {
            // Any constant other than NoInternetConnection gets the generic message, so a new
            // constant uses it until it has its own case. The strings are looked up on each call.
            switch (this) {
                case NoInternetConnection:
                    return Localisation.getLanguageStrings().ErrorNoInternetConnection;
                default:
                    return Localisation.getLanguageStrings().ErrorGenericErrorOccurred;
            }
        }
    }
}
