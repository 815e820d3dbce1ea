/*
 * Binds destination tags to single TextView rows. Each row shows the tag's name, or the upsell
 * title for a null tag, in the locked or normal colour. A click reports the row's adapter position
 * to the listener, which can read the tag back through getTag.
 */
package com.elbedor.android.lib.ui.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubTag;

import java.util.Collection;
import java.util.List;

/**
 * Destinations by name (the item layout is a TextView). A null tag is the slot of the guide app's
 * upsell; with enabled ids given, the other destinations show locked.
 */
public class DiscoverDestinationAdapter extends RecyclerView.Adapter<DiscoverDestinationAdapter.ViewHolder> {

    public interface OnDiscoverDestinationClickListener {
        void onDestinationItemClick(int position);
    }

    private final List<HubTag> tags;
    private final Collection<Long> enabledTagIds;
    private final int itemLayout;
    private final OnDiscoverDestinationClickListener listener;

    public DiscoverDestinationAdapter(List<HubTag> tags, Collection<Long> enabledTagIds, int itemLayout,
                                      OnDiscoverDestinationClickListener listener) {
        this.tags = tags;
        this.enabledTagIds = enabledTagIds;
        this.itemLayout = itemLayout;
        this.listener = listener;
    }

    /**
     * May return null, the upsell slot.
     */
    public HubTag getTag(int position) {
        return tags.get(position);
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflated layout's root has to be a TextView; it is both the row and its name view.
        final ViewHolder holder = new ViewHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
        // The position is read at click time, so rows keep reporting their current index.
        holder.name.setOnClickListener(v -> listener.onDestinationItemClick(holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HubTag tag = tags.get(position);
        // A null tag is always locked; a null enabled set unlocks every real tag. With enabled ids
        // {1, 2}, tag 3 shows locked and tag 2 does not.
        boolean locked = tag == null || enabledTagIds != null && !enabledTagIds.contains(tag.getId());
        if (tag == null) {
            holder.name.setText(R.string.guide_app_upsell_destination_title);
        } else {
            holder.name.setText(tag.getName());
        }
        holder.name.setTextColor(ContextCompat.getColor(holder.name.getContext(),
                locked ? R.color.color_destination_locked : R.color.color_discover_item_text));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(TextView name) {
            super(name);
            this.name = name;
        }
    }
}
