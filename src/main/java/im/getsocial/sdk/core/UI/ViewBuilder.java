/*
 * Template for opening a screen. A subclass implements getContentView, which may finish
 * asynchronously. show() takes the current activity from SubsystemHelper, asks for the view and,
 * if one arrives, wraps it in a new ContentDialog. onSerialize and onDeserialize carry the title
 * through JSON.
 */
package im.getsocial.sdk.core.UI;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.SubsystemHelper;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

/**
 * Builds one of the SDK's screens. show() opens it in a full-screen dialog over the host's
 * current activity.
 */
public abstract class ViewBuilder {
    private static final String TAG = ViewBuilder.class.getSimpleName();

    private String title;

    protected ViewBuilder() {
    }

    public ViewBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Makes the screen and hands it to the listener, or null when it is not to be shown.
     */
    protected abstract void getContentView(Context context, OnContentViewListener onContentViewListener);

    public void onSerialize(JsonObject jsonObject) {
        GsonHelper.putOptProperty(jsonObject, "title", title);
    }

    public void onDeserialize(JsonObject jsonObject) {
        title = GsonHelper.asString(jsonObject.get("title"), null);
    }

    public void show() {
        // The activity is captured now. If the listener fires later, the dialog still opens over
        // this activity, even if it is no longer the current one.
        final Activity activity = SubsystemHelper.getCurrentActivity();
        if (activity == null) {
            Log.e(TAG, "No activity to show the view over");
            return;
        }
        getContentView(activity, new OnContentViewListener() {
            @Override
            public void onContentView(ContentView contentView) {
                if (contentView == null) {
                    Log.d(TAG, "The view is not shown");
                    return;
                }
                // Each show creates its own dialog with the view at the bottom of the stack, so
                // pressing Back on that view closes the dialog.
                ContentDialog dialog = new ContentDialog(activity);
                dialog.push(contentView);
                dialog.show();
            }
        });
    }

    public interface OnContentViewListener {
        void onContentView(ContentView contentView);
    }
}
