/*
 * Lets the user pick which substitute maps to download. The intent carries their map ids, and
 * onCreate loads the maps from MapManager, shows each with a checkbox and puts all of them in the
 * checked set. The checkboxes add maps to that set and remove them, and restoreMaps starts one
 * download for each map still in it before closing.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Restoring maps: the maps that replace downloaded maps the catalogue no longer offers, all
 * checked at first; restoring downloads the checked ones.
 */
public class SubstituteMapsActivity extends ElbedorActivity {

    private static final String EXTRA_MAP_IDS = "extra_map_ids";

    /**
     * Maps the user wants restored; filled with every listed map in onCreate and edited by the row
     * checkboxes.
     */
    private final Set<AvailableMap> checked = new HashSet<>();

    /** The replacing maps of the substitutions (downloaded map to the map that covers it). */
    public static Intent getDefaultIntent(Context context, HashMap<DownloadedMap, AvailableMap> substitutes) {
        // Several downloaded maps can share one substitute, so each map id is kept once: two maps
        // both covered by map 7 give the list [7]. The order follows the map's values, which a
        // HashMap does not fix.
        ArrayList<Integer> mapIds = new ArrayList<>();
        for (AvailableMap map : substitutes.values()) {
            if (!mapIds.contains(map.getMapId())) {
                mapIds.add(map.getMapId());
            }
        }
        // Only ids travel in the intent; the maps themselves are looked up again on arrival.
        return new Intent(context, SubstituteMapsActivity.class).putIntegerArrayListExtra(EXTRA_MAP_IDS, mapIds);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_substitute_maps);
        setTitle(R.string.substitute_maps_title);
        // Copied into a list so rows can be read by position.
        final List<AvailableMap> maps = new ArrayList<>(MapManager.getInstance().getAvailableMaps(getIntent().getIntegerArrayListExtra(EXTRA_MAP_IDS)));
        checked.addAll(maps);
        RecyclerView list = findViewById(R.id.rv_substitute_maps);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.maps_checkable_map_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                AvailableMap map = maps.get(position);
                ((TextView) holder.itemView.findViewById(R.id.maps_map_item_map_name)).setText(map.getNameLocalized());
                ((TextView) holder.itemView.findViewById(R.id.maps_map_item_country)).setText(map.getCountryNameLocalized());
                CheckBox checkBox = holder.itemView.findViewById(R.id.maps_map_item_checkbox);
                // A recycled holder still has the previous row's listener; clearing it first keeps
                // setChecked from adding or removing that earlier map.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(checked.contains(map));
                checkBox.setOnCheckedChangeListener((button, isChecked) -> {
                    if (isChecked) {
                        checked.add(map);
                    } else {
                        checked.remove(map);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return maps.size();
            }
        });
    }

    /** The restore button: downloads the checked maps and closes the screen. */
    public void restoreMaps(View button) {
        // With nothing checked no download starts and the screen just closes.
        for (AvailableMap map : checked) {
            MapManager.getInstance().startMapDownload(this, map.getMapId(), "restore_maps", null);
        }
        finish();
    }
}
