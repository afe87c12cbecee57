/*
 * Keeps a stack of ContentViews and attaches only the top one to the root FrameLayout. push pauses
 * and detaches the covered screen, then attaches the new one. pop pauses, closes and detaches the
 * top, then shows the screen below or dismisses. Each stacked screen's dialog field points here,
 * which is how ContentView.next and previous reach this dialog.
 */
package im.getsocial.sdk.core.UI;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;

/**
 * The full-screen dialog a ViewBuilder opens over the host's activity. It holds a stack of
 * screens and shows the top one; Back pops it, and popping the last one closes the dialog.
 */
class ContentDialog extends Dialog {
    private static final String TAG = ContentDialog.class.getSimpleName();

    private final FrameLayout root;
    private final ArrayList<ContentView> stack = new ArrayList<>();

    ContentDialog(Activity activity) {
        super(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        root = new FrameLayout(activity);
        setContentView(root);
    }

    void push(ContentView contentView) {
        if (!stack.isEmpty()) {
            ContentView covered = stack.get(stack.size() - 1);
            covered.onPause();
            // Only the top screen stays attached to root; showTop adds the covered one back when
            // the stack returns to it.
            root.removeView(covered);
        }
        stack.add(contentView);
        // Set before showTop, so onResume can already call next or previous.
        contentView.dialog = this;
        showTop();
    }

    void pop() {
        ContentView top = stack.remove(stack.size() - 1);
        top.onPause();
        top.onClose();
        root.removeView(top);
        // Cleared so that later next or previous calls on the popped screen log and return instead
        // of acting here.
        top.dialog = null;
        // Example: with screens A and B, popping B shows A again; popping A then dismisses the
        // dialog.
        if (stack.isEmpty()) {
            dismiss();
        } else {
            showTop();
        }
    }

    private void showTop() {
        ContentView top = stack.get(stack.size() - 1);
        root.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Log.d(TAG, "Showing " + top.getNameForAnalytics());
        top.onResume();
    }

    /**
     * However the dialog goes away, the screens still on it are closed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Only the top screen was resumed, so only it gets onPause. Every screen left on the stack
        // then gets onClose and loses its dialog link.
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).onPause();
        }
        while (!stack.isEmpty()) {
            ContentView contentView = stack.remove(stack.size() - 1);
            contentView.onClose();
            contentView.dialog = null;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        pop();
    }
}
