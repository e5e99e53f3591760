package one.lkbl.camera;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.IdentityHashMap;
import java.util.List;

/**
 * Rows of the score list. Each value ends in a code letter, M, F or N, that picks the row's
 * colour and is not shown. An item keeps its id when rows before it are removed.
 */
public class ScoreListAdapter extends ArrayAdapter<String> {
    private final IdentityHashMap<String, Long> ids = new IdentityHashMap<>();
    private final View.OnTouchListener touchListener;

    public ScoreListAdapter(Context context, int resource, List<String> values, View.OnTouchListener touchListener) {
        super(context, resource, values);
        this.touchListener = touchListener;
        for (int i = 0; i < values.size(); i++) {
            ids.put(values.get(i), (long) i);
        }
    }

    @Override
    public long getItemId(int position) {
        return ids.get(getItem(position));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        String value = getItem(position);
        int color;
        switch (value.charAt(value.length() - 1)) {
            case 'M':
                color = R.color.colorMale;
                break;
            case 'F':
                color = R.color.colorFemale;
                break;
            default:
                color = R.color.colorPrimary;
                break;
        }
        row.setText(value.substring(0, value.length() - 1));
        row.setTextColor(ContextCompat.getColor(getContext(), color));
        row.setOnTouchListener(touchListener);
        return row;
    }
}
