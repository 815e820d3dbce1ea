/*
 * Lists every HubList.ListSort as a row built by getAdapter. A row's position equals its sort's
 * ordinal, which picks the label and icon from the parallel arrays and the ListSort value itself.
 * The row of the sort stored in preferences shows selected, and a tap writes the tapped sort back
 * to preferences and ends the activity.
 */
package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/** The orders My lists can be sorted in (SortByFragment); the one tapped is kept and the screen ends. */
public class SortByActivity extends ElbedorActivity {

    /** By HubList.ListSort ordinal. */
    private static final int[] NAMES = { R.string.list_sort_last_interaction, R.string.list_sort_alphabetical_list_titles,
            R.string.list_sort_location, R.string.list_sort_alphabetical_destination };
    /**
     * Same order as NAMES; the two alphabetical sorts share one icon.
     */
    private static final int[] ICONS = { R.drawable.ic_list_sort_last_interaction, R.drawable.ic_list_sort_alphabetical,
            R.drawable.ic_list_sort_location, R.drawable.ic_list_sort_alphabetical };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sort_by);
        setTitle(R.string.sort_by);
    }

    public RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        // Read once per adapter; every row reads and writes the sort through this one helper.
        final PreferenceHelper preferences = PreferenceHelper.getInstance(this);
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_sort_by_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Position doubles as the ordinal, e.g. position 2 is the third ListSort value,
                // NAMES[2] and ICONS[2].
                final HubList.ListSort sort = HubList.ListSort.values()[position];
                TextView item = (TextView) holder.itemView;
                item.setText(NAMES[position]);
                item.setCompoundDrawablesWithIntrinsicBounds(ICONS[position], 0, 0, 0);
                // Only the stored sort's row is selected, so the current order stands out.
                item.setSelected(sort == preferences.getListSort());
                item.setOnClickListener(v -> {
                    preferences.setListSort(sort);
                    finish();
                });
            }

            @Override
            public int getItemCount() {
                return HubList.ListSort.values().length;
            }
        };
    }
}
