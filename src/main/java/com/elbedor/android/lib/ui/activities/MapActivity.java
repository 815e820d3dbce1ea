package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * The newer main screen: the map with the drawer beside it.
 */
public class MapActivity extends ElbedorActivity {

    private static final String EXTRA_SHOW_MAP_ID = "extra_show_map_id";

    public static Intent getDefaultIntent(Context context) {
        return new Intent(context, MapActivity.class);
    }

    /** The map screen moved to the downloaded map of the given id. */
    public static Intent getShowMapIntent(Context context, int mapId) {
        return getDefaultIntent(context).putExtra(EXTRA_SHOW_MAP_ID, mapId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
    }
}
