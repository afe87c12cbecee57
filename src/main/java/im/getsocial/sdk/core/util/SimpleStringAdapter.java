package im.getsocial.sdk.core.util;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A list of plain one-line texts, e.g. the options of a dialog.
 */
public class SimpleStringAdapter extends ArrayAdapter<String> {

    public SimpleStringAdapter(Context context, String[] strings) {
        super(context, android.R.layout.simple_list_item_1, strings);
    }
}
