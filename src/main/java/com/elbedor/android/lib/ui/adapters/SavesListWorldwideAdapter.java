/*
 * Lists worldwide saved-place groups, one row per map entry, each showing a name and a pluralized
 * count of its saved places. Rows are inflated once and their two text views are cached in a
 * ViewHolder tag for reuse. The adapter reads counts and items from its own list field, and a null
 * list shows as an empty list.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.fragments.SavesWorldwideFragment.SavesMapData;

import java.util.List;

public class SavesListWorldwideAdapter extends ArrayAdapter<SavesMapData> {

    private List<SavesMapData> items;

    public SavesListWorldwideAdapter(Context context, List<SavesMapData> items) {
        // Resource ids of 0 are passed because getView inflates its own layout and never uses the
        // default one.
        super(context, 0, 0, items);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public SavesMapData getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        if (v == null) {
            // When the list hands over no view to recycle, a new row is inflated without a parent
            // and its text views are cached in the tag.
            v = LayoutInflater.from(getContext()).inflate(R.layout.item_list_saves_worldwide, null);
            ViewHolder holder = new ViewHolder();
            holder.tvName = (TextView) v.findViewById(R.id.item_list_saves_worldwide_tv_name);
            holder.tvCount = (TextView) v.findViewById(R.id.item_list_saves_worldwide_tv_count);
            v.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) v.getTag();

        SavesMapData save = items.get(position);
        holder.tvName.setText(save.getName());
        // The count is passed twice: the first picks the plural form for the locale and the second
        // fills the number into it, so a count of 1 uses the singular string and shows "1".
        holder.tvCount.setText(getContext().getResources().getQuantityString(R.plurals.saved_places, save.getCount(),
                save.getCount()));

        return v;
    }

    class ViewHolder {
        public TextView tvName;
        public TextView tvCount;
    }
}
