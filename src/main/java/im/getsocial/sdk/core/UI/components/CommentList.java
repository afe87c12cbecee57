/*
 * Shows one activity and its comments in a list that is refilled from the server. Every fill goes
 * through showComments, which always puts the activity itself in the first row and replaces all
 * earlier rows, so each load shows the full server list rather than appending to it. The
 * constructor shows the activity alone at once, then starts a load without the loading indicator;
 * loadMore can be called again later to refresh.
 */
package im.getsocial.sdk.core.UI.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetComments;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments screen's list: the activity on top, then its comments, oldest first, each as an
 * activity row. It loads the comments when it is made and again on loadMore.
 */
@SuppressLint("ViewConstructor")
public class CommentList extends FrameLayout {
  private static final String TAG = CommentList.class.getSimpleName();

  private final ContentView contentView;
  private final im.getsocial.sdk.core.resources.entities.Activity activity;
  /**
   * Holds the rows; the activity row is always present, so the count is at least one.
   */
  private final ListAdapter adapter = new ListAdapter();
  final ListView listView;

  /**
   * analytics tells whether the screen counts for analytics; nothing here records any.
   */
  public CommentList(Context context, ContentView contentView, im.getsocial.sdk.core.resources.entities.Activity activity, boolean analytics) {
    super(context);
    this.contentView = contentView;
    this.activity = activity;
    listView = new ListView(context);
    listView.setAdapter(adapter);
    addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    showComments(new ArrayList<im.getsocial.sdk.core.resources.entities.Activity>());
    loadMore(true, false);
  }

  public void setOnItemClickListener(ListAdapter.OnItemClickListener onItemClickListener) {
    adapter.setOnItemClickListener(onItemClickListener);
  }

  /**
   * Loads the comments again from the server and shows them. showLoading shows the screen's
   * loading indicator until they are in; scrollToBottom then scrolls to the newest comment.
   */
  public void loadMore(boolean showLoading, final boolean scrollToBottom) {
    // A new operation on each call, so overlapping calls each deliver their own result, and the
    // last one to finish decides the rows shown.
    final GetComments getComments = new GetComments();
    getComments.target = activity.getGuid();
    if (showLoading) {
      contentView.setLoading(true);
    }
    getComments.setObserver(new OperationObserver(true) {
      @Override
      protected void onSuccess(OperationBase operation) {
        // Hidden even when this call did not show it, since the indicator belongs to the enclosing
        // ContentView.
        contentView.setLoading(false);
        showComments(getComments.comments);
        if (scrollToBottom) {
          // getCount() is at least 1 because of the activity row, so the index is never negative;
          // with 4 comments it selects row 4.
          listView.setSelection(adapter.getCount() - 1);
        }
      }

      @Override
      protected void onFailure(OperationBase operation) {
        // On failure the rows already shown stay as they were.
        contentView.setLoading(false);
        Log.e(TAG, "Could not load the comments of " + activity.getGuid());
      }
    });
    OperationHandler.getInstance().execute(getComments);
  }

  private void showComments(List<im.getsocial.sdk.core.resources.entities.Activity> comments) {
    List<Row> rows = new ArrayList<>();
    rows.add(new Row(activity));
    for (im.getsocial.sdk.core.resources.entities.Activity comment : comments) {
      rows.add(new Row(comment));
    }
    adapter.setItems(rows);
  }

  /**
   * A list item for one activity or comment.
   */
  public class Row extends ListAdapter.Item {
    public final im.getsocial.sdk.core.resources.entities.Activity activity;

    Row(im.getsocial.sdk.core.resources.entities.Activity activity) {
      this.activity = activity;
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
      // Reuses a recycled Activity row view and only rebinds it; any other view is replaced with a
      // new one.
      Activity row = convertView instanceof Activity ? (Activity) convertView : new Activity(getContext(), contentView);
      row.setActivity(activity);
      return row;
    }
  }
}
