/*
 * Spinner adapter that reads names and ids from two arrays by position, and reuses one platform
 * dropdown row layout for every item.
 */
package pt.cytafen.core.ggutils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Spinner adapter over parallel arrays: position i shows names[i] and has the item id ids[i].
 */
public class GGArrayBaseAdapter extends BaseAdapter {

    private long[] _ids;
    private String[] _names;
    private LayoutInflater _inflater;

    public GGArrayBaseAdapter(Context ctx, long[] ids, String[] names) {
        _inflater = LayoutInflater.from(ctx);
        _ids = ids;
        _names = names;
    }

    @Override
    public int getCount() {
        // The count comes from names alone, so ids must be at least as long, or getItemId throws
        // for the extra positions.
        return _names.length;
    }

    @Override
    public Object getItem(int position) {
        return _names[position];
    }

    @Override
    public long getItemId(int position) {
        return _ids[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled convertView is used as it is, which holds because every row is inflated
            // from this same TextView layout.
            convertView = _inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        ((TextView) convertView).setText(_names[position]);
        return convertView;
    }
}
