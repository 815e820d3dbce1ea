package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Asked when a search found no downloaded map to search: the downloaded maps to pick one from
 * (the result RESULT_MAP_SELECTED with EXTRA_SELECTED_MAP_ID), or the hint to download one.
 */
public class OfflineSearchNoMapActivity extends ElbedorActivity {

    public static final int RESULT_MAP_SELECTED = 3;
    public static final String EXTRA_SELECTED_MAP_ID = "EXTRA_SELECTED_MAP_ID";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";

    public static Intent getDefaultIntent(Context context, String title) {
        return new Intent(context, OfflineSearchNoMapActivity.class).putExtra(EXTRA_TITLE, title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_search_no_map);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        final List<DownloadedMap> maps = new ArrayList<>(MapManager.getInstance().getRenderableDownloadedMaps());
        List<String> names = new ArrayList<>();
        for (DownloadedMap map : maps) {
            names.add(map.getNameLocalized());
        }
        ((TextView) findViewById(R.id.tv_offline_search_no_map_header))
                .setText(maps.isEmpty() ? R.string.offline_search_no_maps_header : R.string.offline_search_has_maps_header);
        ((TextView) findViewById(R.id.tv_offline_search_no_map_hint))
                .setText(maps.isEmpty() ? R.string.offline_search_download_a_map : R.string.offline_search_choose_offline_map);
        ListView list = (ListView) findViewById(R.id.rv_offline_search_no_map_offline_maps);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_MAP_SELECTED, new Intent().putExtra(EXTRA_SELECTED_MAP_ID, maps.get(position).getMapId()));
            finish();
        });
    }
}
