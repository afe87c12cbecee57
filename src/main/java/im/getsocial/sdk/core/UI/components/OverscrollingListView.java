/*
 * Watches scroll deltas through overScrollBy and starts the listener's action on an upward pull
 * from a touch. The actionRunning flag blocks repeats until the action calls the done callback it
 * was given; if it never does, later pulls start nothing.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/**
 * A list that runs an action when the user pulls past its top, e.g. to load earlier rows. The
 * action runs once until it reports it is done.
 */
public class OverscrollingListView extends ListView {
  private final OnOverscrollListener onOverscrollListener;
  /**
   * Set when the action starts and cleared only by its done callback.
   */
  private boolean actionRunning;

  /**
   * @param overscrollView       shown as the list's first row, e.g. a progress indicator; may be null
   * @param onOverscrollListener the action; may be null
   */
  public OverscrollingListView(Context context, View overscrollView, OnOverscrollListener onOverscrollListener) {
    super(context);
    this.onOverscrollListener = onOverscrollListener;
    if (overscrollView != null) {
      // Added as a header that cannot be selected, so it sits above every adapter row.
      addHeaderView(overscrollView, null, false);
    }
    // Allows overscroll even when all rows fit on screen.
    setOverScrollMode(OVER_SCROLL_ALWAYS);
  }

  @Override
  protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
    // A negative deltaY from a touch is a pull past the top.
    if (deltaY < 0 && isTouchEvent && !actionRunning && onOverscrollListener != null) {
      actionRunning = true;
      onOverscrollListener.onOverscroll(new OnOverscrollActionDoneListener() {
        @Override
        public void onOverscrollActionDone() {
          actionRunning = false;
        }
      });
    }
    // Always passed on, so the normal overscroll still happens whether or not the action started.
    return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
  }

  public interface OnOverscrollListener {
    /**
     * The action; it calls doneListener when it has finished.
     */
    void onOverscroll(OnOverscrollActionDoneListener doneListener);
  }

  public interface OnOverscrollActionDoneListener {
    void onOverscrollActionDone();
  }
}
