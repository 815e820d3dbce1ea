package com.elbedor.android.lib.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PromotionHelper;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.DrawerFragment;
import com.elbedor.android.lib.ui.fragments.MapFragment;

import java.util.HashMap;

/**
 * The newer main screen: the map (MapFragment) with the drawer (DrawerFragment) beside it, opened
 * from the action bar; opening it looks for maps near the area shown. An intent of
 * getShowMapIntent moves the map to a downloaded map; on a running screen it arrives through
 * onNewIntent.
 */
public class MapActivity extends ElbedorActivity implements PromotionHelper.RedeemListener {

    private static final String EXTRA_SHOW_MAP_ID = "extra_show_map_id";
    /** The request of the catalogue's screens, as the drawer starts them. */
    private static final int REQUEST_MAPS = 111;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private MapFragment mapFragment;
    private DrawerFragment drawerFragment;
    private ProgressDialog redeemProgressDialog;
    private final BroadcastReceiver campaignCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            redeemCampaignCode();
        }
    };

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
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerFragment.updateNearbyMaps(mapFragment.getVisibleBounds());
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        drawerFragment = (DrawerFragment) fragmentManager.findFragmentById(R.id.left_drawer);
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

    public void startDiscoverActivity() {
        startActivity(DiscoverActivity.getDefaultIntent(this, mapFragment.getVisibleBounds()));
    }

    public void startSubstituteMapsActivity(HashMap<DownloadedMap, AvailableMap> substitutedMaps) {
        startActivity(SubstituteMapsActivity.getDefaultIntent(this, substitutedMaps));
    }

    /** With no map left, the hint of the first start offers the catalogue. */
    public void onLastMapDeleted() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.nomaps_hint)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        startActivityForResult(AllMapsActivity.getBrowseIntent(this, "no_maps_left"), REQUEST_MAPS))
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(campaignCodeReceiver, new IntentFilter("campaign_redeem_code_received"));
        redeemCampaignCode();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(campaignCodeReceiver);
        super.onPause();
    }

    /** The code of the install's campaign (its referrer or Adjust), redeemed once, as the drawer's redeem does. */
    private void redeemCampaignCode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String code = preferences.getString("campaign_reddem_code", null);
        if (code != null) {
            showRedeemProgressDialog();
            PromotionHelper.redeemCode(this, this, code);
            preferences.edit().remove("campaign_reddem_code").apply();
        }
    }

    public void showRedeemProgressDialog() {
        redeemProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading_please_wait), true);
    }

    @Override
    public void onRedeemFinished(boolean redeemed, String message) {
        redeemProgressDialog.dismiss();
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show();
        if (redeemed) {
            drawerFragment.refreshUI();
        }
    }

    /** A map download started from the catalogue closes the drawer on the map. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MAPS && resultCode == RESULT_OK) {
            closeDrawer();
        }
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
