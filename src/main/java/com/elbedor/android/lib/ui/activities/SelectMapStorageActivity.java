package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

import java.util.List;

/**
 * Picks the maps' storage location among those MapManager reports, the one in use checked; a
 * pick ends with RESULT_STORAGE_LOCATION_SELECTED and the location in EXTRA_STORAGE_LOCATION.
 */
public class SelectMapStorageActivity extends ElbedorActivity {

    public static final int RESULT_STORAGE_LOCATION_SELECTED = 2;
    public static final String EXTRA_STORAGE_LOCATION = "extra_storage_location";

    public static Intent getDefaultIntent(Context context) {
        return new Intent(context, SelectMapStorageActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_select_mapstorage);
        MapManager mapManager = MapManager.getInstance();
        final List<MapManager.StorageLocation> locations = mapManager.getStorageLocations(this);
        RadioGroup options = findViewById(R.id.rg_storage_options);
        for (int i = 0; i < locations.size(); i++) {
            RadioButton option = new RadioButton(this);
            // Ids are the list index plus one, and the listener subtracts one to get the index
            // back. For example, the second location gets id 2 and maps back to index 1.
            option.setId(i + 1);
            // Only the first location is named internal, and every later one is called external.
            option.setText(i == 0 ? R.string.storage_name_internal : R.string.storage_name_external);
            // Locations are compared by directory, so the one in use is checked even when it is a
            // different object.
            option.setChecked(locations.get(i).getDirectory().equals(mapManager.getStorageLocation().getDirectory()));
            options.addView(option);
        }
        // The listener is added after the buttons are checked, so the initial check returns
        // nothing. Any later change returns that location and closes the screen.
        options.setOnCheckedChangeListener((group, checkedId) -> {
            setResult(RESULT_STORAGE_LOCATION_SELECTED, new Intent().putExtra(EXTRA_STORAGE_LOCATION, locations.get(checkedId - 1)));
            finish();
        });
    }
}
