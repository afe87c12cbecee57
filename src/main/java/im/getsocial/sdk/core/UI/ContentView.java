/*
 * A vertical LinearLayout. Its constructor builds a title bar (a hidden badge, a one-line
 * ellipsised title and a hidden loading spinner) and a divider, all styled and sized through the
 * Configuration. Subclasses add content with addStaticView. Navigation uses the package-private
 * dialog field that ContentDialog sets: next and previous delegate to its push and pop, and only
 * log when the screen is on no dialog. ContentDialog calls the lifecycle hooks in order: onResume
 * on reaching the top, onPause when covered or leaving, and onClose when leaving.
 */
package im.getsocial.sdk.core.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.util.Log;

/**
 * One screen of the SDK: a title bar (badge, title, loading indicator) over the static views a
 * subclass adds. Screens shown by a ViewBuilder sit on a stack: next opens another screen over
 * this one and previous goes back.
 */
public class ContentView extends LinearLayout {
    private static final String TAG = ContentView.class.getSimpleName();

    private final ImageView titleBadge;
    private final TextView titleView;
    private final ProgressBar loadingIndicator;
    /**
     * The dialog whose stack holds this screen, or null while it is on none.
     */
    ContentDialog dialog;
    /**
     * Runs the operations this screen sends.
     */
    protected final OperationHandler operationHandler = OperationHandler.getInstance();

    public ContentView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setOrientation(HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        // Every size here goes through scale, so it follows the Configuration's scaling rather
        // than raw pixels.
        titleBar.setMinimumHeight(scale(48));
        titleBar.setPadding(scale(10), 0, scale(10), 0);
        addView(titleBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        titleBadge = new ImageView(context);
        titleBadge.setVisibility(GONE);
        LayoutParams badgeParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeParams.rightMargin = scale(6);
        titleBar.addView(titleBadge, badgeParams);

        titleView = new TextView(context);
        Utilities.setTextStyle(titleView, GetSocial.getConfiguration().getTextStyle("entity-name.text-style"));
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the title the space between badge and spinner, so a long
        // title is ellipsised instead of pushing the spinner out.
        titleBar.addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        loadingIndicator = new ProgressBar(context);
        loadingIndicator.setIndeterminate(true);
        loadingIndicator.setVisibility(GONE);
        titleBar.addView(loadingIndicator, new LayoutParams(scale(24), scale(24)));

        View divider = new View(context);
        divider.setBackgroundColor(GetSocial.getConfiguration().getColor("divider.bg-color"));
        // The divider height comes from getDimension as is, without going through scale.
        addView(divider, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GetSocial.getConfiguration().getDimension("divider.height")));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * A null bitmap hides the badge.
     */
    public void setTitleBadge(Bitmap badge) {
        // A null bitmap also clears the image, not only the visibility.
        titleBadge.setImageBitmap(badge);
        titleBadge.setVisibility(badge == null ? GONE : VISIBLE);
    }

    public void setLoading(boolean loading) {
        loadingIndicator.setVisibility(loading ? VISIBLE : GONE);
    }

    /**
     * A value in dp, in pixels for this display.
     */
    public int scale(float value) {
        return GetSocial.getConfiguration().scaleHardcodedValue(value);
    }

    /**
     * Adds a view below the title bar; views stack downwards in the order they are added.
     */
    protected void addStaticView(View view) {
        addView(view);
    }

    /**
     * Shows the given screen over this one, in the same dialog.
     */
    public void next(ContentView contentView) {
        // dialog is null before push and after pop or onStop. In that state the call is logged as
        // an error and ignored.
        if (dialog == null) {
            Log.e(TAG, "next: " + getNameForAnalytics() + " is not shown");
            return;
        }
        dialog.push(contentView);
    }

    /**
     * Goes back to the screen under this one; from the first screen it closes the dialog.
     */
    public void previous() {
        if (dialog == null) {
            Log.e(TAG, "previous: " + getNameForAnalytics() + " is not shown");
            return;
        }
        dialog.pop();
    }

    /**
     * Called when this screen comes to the top of the stack.
     */
    public void onResume() {
    }

    /**
     * Called when another screen covers this one or it leaves the stack.
     */
    public void onPause() {
    }

    /**
     * Called when this screen leaves the stack (previous or Back), after onPause.
     */
    public void onClose() {
    }

    /**
     * Defaults to the simple class name. It appears in ContentDialog's log line and in the
     * navigation error messages here, so a subclass can override it to give itself a clearer name.
     */
    protected String getNameForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Returns 0 unless a subclass overrides it.
     */
    public int getSourceIdentifier() {
        return 0;
    }
}
