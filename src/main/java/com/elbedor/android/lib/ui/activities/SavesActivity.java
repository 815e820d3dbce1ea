/*
 * Shows the saved places of one map. The map id comes from the launch intent and is 0 when absent.
 * On each resume, loadMapData looks up the downloaded map and loads the saves grouped by map id
 * from HubDb. It then shows SavesFragment if the current map has saves, SavesNoSavesFragment if
 * there are no saves at all, and otherwise SavesNoSavesInMapFragment with the count of saves
 * elsewhere. An id of 0 or below, or a map that is not available, gives an app-name title and the
 * no-saves fragment. A map id returned by the worldwide screen is stored in onActivityResult, and
 * the onResume that follows reloads with it.
 */
package com.elbedor.android.lib.ui.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.maps.DownloadedMap;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.SavesFragment;
import com.elbedor.android.lib.ui.fragments.SavesNoSavesFragment;
import com.elbedor.android.lib.ui.fragments.SavesNoSavesInMapFragment;

import java.util.List;
import java.util.Map;

public class SavesActivity extends ElbedorActivity {

    public final static String EXTRA_MAP_ID = "EXTRA_MAP_ID";
    public final static int REQUEST_SAVES_WORLDWIDE = 77;
    private SavesFragment fragSaves;

    private DownloadedMap mCurrentMap;
    private int mCurrentMapId;

    /**
     * Keyed by map id. It is reloaded on each resume, so changes made on other screens show up
     * when this screen returns.
     */
    private Map<Integer, List<MapObject>> savesWorldWide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saves);

        mCurrentMapId = getIntent().getIntExtra(EXTRA_MAP_ID, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate picks up a map id changed by onActivityResult,
        // which Android delivers before onResume.
        loadMapData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private void loadMapData() {
        if (mCurrentMapId > 0) {
            try {
                mCurrentMap = MapProvider.getInstance().getDownloadedMap(mCurrentMapId);
                setTitle(getString(R.string.saves_title_saved_places_in_map, getCurrentMapName()));
                loadSavesWorldWide();
                showSavesFragment();
                // The early return skips the app-wide fallback below once the map has loaded.
                return;
            } catch (NotAvailableException e) {
                e.printStackTrace();
            }
        }

        // Reached for an id of 0 or below, or when the downloaded map is not available.
        setTitle(getString(R.string.saves_title_saved_places_in_map, CityMaps2GoApplication.get().getAppName()));
        showFragment(new SavesNoSavesFragment());
    }

    public void loadSavesWorldWide() {
        savesWorldWide = HubDb.loadSavesPerMap(getContentResolver());
    }

    private void showSavesFragment() {
        if (mCurrentMap != null && savesWorldWide.containsKey(mCurrentMap.getMapId())) {
            if (fragSaves == null) {
                showFragment(SavesFragment.newInstance(mCurrentMap.getMapId()));
            } else {
                fragSaves.setCurrentMap(mCurrentMap.getMapId());
            }
        } else if (savesWorldWide.isEmpty()) {
            showFragment(SavesNoSavesFragment.newInstance(getCurrentMapName()));
        } else {
            showFragment(SavesNoSavesInMapFragment.newInstance(getCurrentMapName(), getSavesWorldWideCount()));
        }
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.rlContainer, fragment);
        // Allowing state loss lets the replacement commit even after the activity state has been
        // saved; the transaction may then be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    public void startSavesWorldwideActivity() {
        Intent intent = new Intent(getApplicationContext(), SavesWorldwideActivity.class);
        startActivityForResult(intent, REQUEST_SAVES_WORLDWIDE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SAVES_WORLDWIDE && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            // Only the id is stored here; the fragments are rebuilt by loadMapData in the onResume
            // that follows. A missing key reads as 0, which leads to the app-wide fallback.
            mCurrentMapId = data.getExtras().getInt(EXTRA_MAP_ID);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public int getSavesWorldWideCount() {
        int count = 0;
        if (savesWorldWide != null) {
            for (Map.Entry<Integer, List<MapObject>> entry : savesWorldWide.entrySet()) {
                // Saves under map id 0 are not counted. For example, {0: [a], 5: [b, c]} gives 2.
                if (entry.getKey() != 0) {
                    count += entry.getValue().size();
                }
            }
        }
        return count;
    }

    private String getCurrentMapName() {
        // Falls back to the application name when no map is loaded.
        return mCurrentMap != null ? mCurrentMap.getIName() : CityMaps2GoApplication.get().getAppName();
    }
}
