/*
 * Lists saved map objects with an icon, a title, a type label and the distance from the device's
 * recent location. getView reuses row views through a ViewHolder tag. It renders a save that has a
 * point of interest from that POI's type, including a Wikipedia overlay, and any other save as a
 * generic saved place. The remove, addItem and updateSaves methods change the adapter's own items
 * list and then refresh the list.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.maps.Poi;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.maps.PoiType;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.model.MapObject;

import java.util.List;

public class SavesListAdapter extends ArrayAdapter<MapObject> {

    private List<MapObject> items;
    private boolean isNewMap;

    public SavesListAdapter(Context context, List<MapObject> items) {
        // Resource ids of 0 are given because getView inflates its own layout and never uses
        // ArrayAdapter's default view creation.
        super(context, 0, 0, items);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public MapObject getItem(int position) {
        return items.get(position);
    }

    @Override
    public void remove(MapObject item) {
        // Reported as changed, like the positional remove below.
        items.remove(item);
        notifyDataSetChanged();
    }

    /**
     * The index must be within range; the later items shift down by one.
     */
    public void remove(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Inserts the save at the given index, which may range from 0 to the current size, shifting
     * later items up.
     */
    public void addItem(int lastDeletedPosition, MapObject lastDeletedSave) {
        items.add(lastDeletedPosition, lastDeletedSave);
        notifyDataSetChanged();
    }

    /**
     * Row ids are the saves' own ids, so a row keeps its id when items before it are removed or
     * inserted.
     */
    @Override
    public long getItemId(int position) {
        MapObject save = items.get(position);
        return save.getId();
    }

    public void updateSaves(List<MapObject> visibleSaves) {
        items = visibleSaves;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        if (v == null) {
            // The view is inflated without a parent, so the layout params of the root in the item
            // layout are not applied.
            v = LayoutInflater.from(getContext()).inflate(R.layout.item_list_save, null);
            ViewHolder holder = new ViewHolder();
            holder.ivIcon = (ImageView) v.findViewById(R.id.item_list_save_iv);
            holder.tvTitle = (TextView) v.findViewById(R.id.item_list_save_tv_title);
            holder.tvDistance = (TextView) v.findViewById(R.id.item_list_save_tv_distance);
            holder.tvType = (TextView) v.findViewById(R.id.item_list_save_tv_type);
            v.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) v.getTag();
        // Both labels are shown again here because a recycled row may carry the GONE state set by
        // the saved-place branch.
        holder.tvType.setVisibility(View.VISIBLE);
        holder.tvDistance.setVisibility(View.VISIBLE);

        MapObject save = items.get(position);

        if (save.getPoi() != null) {
            Poi poi = save.getPoi();
            holder.tvTitle.setText(save.getName());
            Location location = getRecentLocation();
            String distance = UnitHelper.getFormattedDistance(getContext(), save.getDistance(location));
            // An empty formatted distance leaves the label blank; otherwise a separator is
            // appended, so "1.2 km" becomes "1.2 km - ".
            holder.tvDistance.setText(distance.equals("") ? "" : (distance + " - "));
            PoiType type = poi.getType();
            holder.tvType.setText(type != null ? type.getName() : "");

            if (type != null) {
                // POIs without a type fall back to the empty category icon.
                holder.ivIcon.setImageResource(type.getDrawableResource());
            } else {
                holder.ivIcon.setImageResource(R.drawable.emptycat);
            }

            if (poi != null && type != null && poi.hasWikipediaEntry()) {
                // For Wikipedia entries the category icon moves to the background and the
                // Wikipedia overlay is drawn over it as the image.
                holder.ivIcon.setBackgroundResource(type.getDrawableResource());
                holder.ivIcon.setImageResource(R.drawable.mapcatoverlaywikiplus);
            } else {
                // The background is cleared so that a recycled row does not keep the overlay
                // background of a previous Wikipedia entry.
                holder.ivIcon.setBackgroundResource(0);
            }
        } else if (save != null) {
            holder.tvTitle.setText(save.getName());
            holder.ivIcon.setImageResource(R.drawable.mapcat_100001);
            holder.tvType.setText(R.string.saved_place);
            // The distance stays hidden unless a recent location exists and the formatted distance
            // is not empty.
            holder.tvDistance.setVisibility(View.GONE);

            Location l = getRecentLocation();
            if (l != null) {
                // The distance is measured from the saved point to the recent location wrapped as
                // a GeoPoint.
                double distance = PoiProvider.getDistance(save.getPoint(), new GeoPoint(l));
                String distanceStr = UnitHelper.getFormattedDistance(getContext(), distance);

                if(!distanceStr.equals("")) {
                    holder.tvDistance.setVisibility(View.VISIBLE);
                    holder.tvDistance.setText(distanceStr + " - ");
                }
            }
        }

        return v;
    }

    private Location getRecentLocation() {
        LocationEngine locationEngine = LocationEngine.getInstance(getContext());
        // Returns null when there is no location engine; the argument 10 * 60 * 1000 equals
        // 600000, which is ten minutes when counted in milliseconds.
        return locationEngine != null ? locationEngine.getRecentLocation(10 * 60 * 1000) : null;
    }

    class ViewHolder {
        public ImageView ivIcon;
        public TextView tvTitle;
        public TextView tvDistance;
        public TextView tvType;
    }
}
