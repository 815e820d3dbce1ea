/*
 * Binds a label cursor to rows with a name and a check box that shows whether each label is
 * selected. Rows are inflated once in newView with their views cached in a LabelViewHolder tag,
 * then filled in bindView for each cursor row. The checked state comes from the cursor's enabled
 * column when that column is found at a positive index. Otherwise it comes from the id list given
 * to setSelectedLabelIds, and no row is checked while that list is null.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.elbedor.android.lib.R;

import java.util.ArrayList;

public class LabelsListAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private ArrayList<Long> selectedLabelIds;

    public LabelsListAdapter(Context ctx, Cursor c) {
        // The true flag asks CursorAdapter to requery the cursor by itself when its content
        // changes.
        super(ctx, c, true);
        inflater = LayoutInflater.from(ctx);
    }

    /**
     * The list is held by reference, so later changes to it only show after another
     * notifyDataSetChanged; passing null leaves every row unchecked unless the cursor has an
     * enabled column.
     */
    public void setSelectedLabelIds(ArrayList<Long> selectedLabelIds) {
        this.selectedLabelIds = selectedLabelIds;
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context ctx, Cursor c, ViewGroup parent) {
        View v = inflater.inflate(R.layout.item_list_label, parent, false);

        // Caching both child views in the tag spares bindView a findViewById per row.
        LabelViewHolder viewHolder = new LabelViewHolder();
        viewHolder.tvName = (TextView) v.findViewById(R.id.item_list_label_tv_name);
        viewHolder.cbChecked = (CheckBox) v.findViewById(R.id.item_list_label_cb_checked);
        v.setTag(viewHolder);
        
        return v;
    }

    @Override
    public void bindView(View v, Context ctx, Cursor c) {
        LabelViewHolder viewHolder = (LabelViewHolder) v.getTag();
        // The cursor must have _id and name columns, otherwise getColumnIndexOrThrow throws while
        // binding.
        long lblId = c.getLong(c.getColumnIndexOrThrow("_id"));
        String name = c.getString(c.getColumnIndexOrThrow("name"));
        boolean isChecked = false;

        // When getColumnIndex returns a positive index for enabled, the cursor decides the state
        // and the selected ids are ignored; any value above zero counts as checked.
        if (c.getColumnIndex("enabled") > 0) {
            isChecked = c.getInt(c.getColumnIndex("enabled")) > 0 ? true : false;
        } else {
            if (selectedLabelIds != null) {
                isChecked = selectedLabelIds.contains(lblId);
            }
        }

        // The state is also stored on the row under the check box id as key, which is separate
        // from the untagged holder slot read above.
        v.setTag(R.id.item_list_label_cb_checked, isChecked);

        viewHolder.tvName.setText(name);
        viewHolder.cbChecked.setChecked(isChecked);
    }

    static class LabelViewHolder {
        TextView tvName;
        CheckBox cbChecked;
    }

}
