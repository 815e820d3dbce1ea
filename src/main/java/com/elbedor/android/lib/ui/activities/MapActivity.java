package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.MapFragment;

/**
 * The newer main screen: the map (MapFragment) with the drawer beside it, opened from the action
 * bar. An intent of getShowMapIntent moves the map to a downloaded map; on a running screen it
 * arrives through onNewIntent.
 */
public class MapActivity extends ElbedorActivity {

    private static final String EXTRA_SHOW_MAP_ID = "extra_show_map_id";

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private MapFragment mapFragment;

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
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            mapFragment = new MapFragment();
            fragmentManager.beginTransaction().add(R.id.container, mapFragment).commit();
        } else {
            mapFragment = (MapFragment) fragmentManager.findFragmentById(R.id.container);
        }
        showMap(getIntent());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showMap(intent);
    }

    private void showMap(Intent intent) {
        mapFragment.showMap(intent.getIntExtra(EXTRA_SHOW_MAP_ID, 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /** The place screen of the place in the map's callout. */
    public void launchPlaceScreen(Place place) {
        startActivity(PoiActivity.getDefaultIntent(this, place, null, PoiActivity.ScreenSource.MAP));
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else if (!mapFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /** Once the location may be used, the map's location button goes on as if tapped again. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (RuntimePermissionHelper.anyLocationPermissionGranted(this)
                && permissions.length > 0 && permissions[0].contains("LOCATION")) {
            mapFragment.startLocating();
        }
    }
}
