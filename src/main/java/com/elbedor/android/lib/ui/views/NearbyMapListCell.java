/*
 * Reuses the drawer row layout with the progress bar and overflow icon hidden. The one-argument
 * constructor makes an empty cell, and set fills the title, a subtitle of the country name and map
 * size, the download icon, and a row tap that reports the map.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.model.AvailableMap;

/**
 * A map offered for download nearby: its name, its country and size; a tap downloads it. Made
 * without a map, the cell stays empty.
 */
public class NearbyMapListCell extends LinearLayout {

    public interface NearbyMapListCellListener {
        void onNearbyMapClicked(AvailableMap map);
    }

    public NearbyMapListCell(Context context) {
        super(context);
        inflate(context, R.layout.view_drawer_map_list_cell, this);
        // Hidden once here; set never shows them again.
        findViewById(R.id.drawer_map_list_cell_pg_download).setVisibility(GONE);
        findViewById(R.id.drawer_map_list_cell_iv_overflow_menu_icon).setVisibility(GONE);
    }

    public NearbyMapListCell(Context context, NearbyMapListCellListener listener, AvailableMap map, String countryName) {
        this(context);
        set(listener, map, countryName);
    }

    /**
     * Can be called again on the same cell to rebind it, and returns the cell. The map must not be
     * null, since its name and size are read straight away.
     */
    public View set(final NearbyMapListCellListener listener, final AvailableMap map, String countryName) {
        ((TextView) findViewById(R.id.drawer_map_list_cell_tv_title)).setText(map.getNameLocalized());
        ((TextView) findViewById(R.id.drawer_map_list_cell_tv_subtitle)).setText(countryName + ", " + map.getSizeHelper().getMapSizeMB());
        ((ImageView) findViewById(R.id.drawer_map_list_cell_iv_icon)).setImageResource(R.drawable.ic_drawer_download);
        // The listener and map are captured, so each call to set replaces the previous tap target.
        setOnClickListener(v -> listener.onNearbyMapClicked(map));
        return this;
    }
}
