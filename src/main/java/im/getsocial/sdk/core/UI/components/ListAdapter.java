/*
 * Adapts a list of self-rendering items for a ListView. setItems copies the given list into the
 * adapter's own list and notifies the view; getView asks the item for its view and attaches a
 * click handler that reports that item.
 */
package im.getsocial.sdk.core.UI.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter over rows that draw themselves: each Item makes or refreshes its own view. A click
 * on a row goes to the OnItemClickListener with that row's Item.
 */
public class ListAdapter extends BaseAdapter {
  private final List<Item> items = new ArrayList<>();
  private OnItemClickListener onItemClickListener;

  public void setItems(List<? extends Item> newItems) {
    items.clear();
    items.addAll(newItems);
    notifyDataSetChanged();
  }

  public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
    this.onItemClickListener = onItemClickListener;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Item getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are just positions, so they change when the items are replaced.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final Item item = items.get(position);
    View view = item.getView(convertView, parent);
    // Set on every bind because a recycled view may now show a different item; the listener is
    // read at click time, so one set later still applies.
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (onItemClickListener != null) {
          onItemClickListener.onItemClick(item);
        }
      }
    });
    return view;
  }

  public abstract static class Item {
    /**
     * The row for this item; convertView is a row made before, to refresh or to ignore.
     */
    public abstract View getView(View convertView, ViewGroup parent);
  }

  public interface OnItemClickListener {
    void onItemClick(Item item);
  }
}
