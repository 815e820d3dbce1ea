package com.elbedor.android.lib.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.maps.PoiType;
import com.elbedor.android.lib.maps.SortedPoi;

import java.util.List;

/**
 * The rows of an in-guide search result: a POI (or a house number of a street) with its type,
 * where it lies and, where it has one, its distance. The list given is the one shown.
 */
public class InGuideSearchResultListAdapter extends BaseAdapter {

    private final Activity activity;
    /**
     * The caller's list is kept, not copied, so a change to it shows only after setData or
     * notifyDataSetChanged.
     */
    private List<SortedPoi> items;

    public InGuideSearchResultListAdapter(Activity activity, List<SortedPoi> items) {
        this.activity = activity;
        this.items = items;
    }

    public void setData(List<SortedPoi> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /** The list given holds the rows shown so far and the ones added to them. */
    public void addData(List<SortedPoi> items) {
        setData(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SortedPoi getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids do not follow a row when setData changes the list.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as it is; every view below is set again so nothing of its last
        // row stays.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.listitem_poi, parent, false);
        }
        SortedPoi poi = items.get(position);
        // A row with no poi shows no type, the empty category icon and no location.
        PoiType type = poi.poi != null ? poi.poi.getType() : null;
        ((TextView) view.findViewById(R.id.listitem_poi_name)).setText(poi.getIName());
        ((TextView) view.findViewById(R.id.listitem_poi_type)).setText(type != null ? type.getName() : "");
        ((TextView) view.findViewById(R.id.listitem_poi_distance)).setText(poi.getIDistance());
        ((ImageView) view.findViewById(R.id.listitem_poi_image)).setImageResource(type != null ? type.getDrawableResource() : R.drawable.emptycat);
        // Stays empty when the boundary is not available, which also clears the location a
        // recycled row showed.
        String location = "";
        try {
            location = poi.poi != null ? poi.poi.getBoundary().getName() : "";
        } catch (NotAvailableException e) {
            // the row shows no location
        }
        ((TextView) view.findViewById(R.id.listitem_poi_location)).setText(location);
        return view;
    }
}
