package com.elbedor.android.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.NotificationHelper;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.db.PoiContentProvider;
import com.elbedor.android.lib.views.ElbedorMapView;

/**
 * The main screen: the map of the downloaded maps (ElbedorMapFragment), and the place every other
 * screen is started from. Intents that ask for a map, a POI or an article on the map are handed
 * to the map fragment, which reads them from the activity's intent.
 */
public class CityMaps2GoActivity extends InAppPurchaseActivity {

	public static final String ACTION_VIEWMAP = "com.elbedor.viewmap";
	public static final String ACTION_ALLMAPS = "com.elbedor.allmaps";
	public static final String ACTION_VIEWWIKI = "com.elbedor.viewwiki";
	public static final String ACTION_FOCUSPOI = "com.elbedor.focuspoi";
	public static final String ACTION_POISUGGESTIONCLICK = "com.elbedor.poisuggestionclick";

	public static final String EXTRA_MAPID = "mapId";
	public static final String EXTRA_POIID = "poiid";
	public static final String EXTRA_ADDRESSID = "addressid";
	public static final String EXTRA_ANCHOR = "anchor";
	public static final String EXTRA_WIKIENTRY_URI = "wikientry_uri";
	public static final String EXTRA_HELPFILE = "helpfile";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.v("CityMaps2GoActivity.onCreate", "action:" + getIntent().getAction());
		focusSuggestion(getIntent());
		setContentView(R.layout.citymaps2go);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// the map fragment reads what to show from the activity's intent in onResume
		focusSuggestion(intent);
		setIntent(intent);
	}

	/**
	 * A clicked search suggestion names its map, POI and address in the query of its data (see
	 * PoiContentProvider); the map focuses that place.
	 */
	private static void focusSuggestion(Intent intent) {
		Uri data = intent.getData();
		if (ACTION_POISUGGESTIONCLICK.equals(intent.getAction()) && data != null) {
			intent.setAction(ACTION_FOCUSPOI);
			intent.putExtra(EXTRA_MAPID, Integer.parseInt(data.getQueryParameter("mapId")));
			if (data.getQueryParameter("poiId") != null) {
				intent.putExtra(EXTRA_POIID, Long.parseLong(data.getQueryParameter("poiId")));
			}
			if (data.getQueryParameter("addressId") != null) {
				intent.putExtra(EXTRA_ADDRESSID, Long.parseLong(data.getQueryParameter("addressId")));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.citymaps2go, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_mylocation) {
			ElbedorMapFragment mapFragment = getMapFragment();
			if (mapFragment.getLocationMode() == ElbedorMapFragment.LocationMode.DISABLED) {
				mapFragment.setLocationMode(ElbedorMapFragment.LocationMode.CENTER, true);
			} else {
				mapFragment.setLocationMode(ElbedorMapFragment.LocationMode.DISABLED, false);
			}
			return true;
		} else if (item.getItemId() == R.id.menu_bookmarks) {
			startActivity(new Intent(this, ListBookmarksActivity.class));
			return true;
		} else if (item.getItemId() == R.id.menu_frag_mymaps) {
			startMyMapsActivity(this);
			return true;
		} else if (item.getItemId() == R.id.menu_frag_allmaps) {
			startAllMapsActivity(this);
			return true;
		} else if (item.getItemId() == R.id.menu_listpois) {
			if (getMapView().getCenterMap() == null) {
				NotificationHelper.showError(R.string.error_map_not_available, this);
			} else {
				listPois(getMapFragment().getListPoiIntent());
			}
			return true;
		} else if (item.getItemId() == R.id.menu_search) {
			return onSearchRequested();
		} else if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, ListSettingsActivity.class));
			return true;
		} else if (item.getItemId() == R.id.menu_help) {
			startGenericActivity(this, ListHelpActivity.class, "com.elbedor.listhelp");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Searches the POIs of the map under the center, with the POI list's extras as app data. */
	@Override
	public boolean onSearchRequested() {
		if (getMapView().getCenterMap() == null) {
			NotificationHelper.showError(R.string.error_map_not_available, this);
			return true;
		}
		Intent list = getMapFragment().getListPoiIntent();
		PoiContentProvider.setCurrentMapId(list.getIntExtra(EXTRA_MAPID, 0));
		startSearch(null, false, list.getExtras(), false);
		return true;
	}

	public ElbedorMapFragment getMapFragment() {
		return (ElbedorMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_viewmap);
	}

	public ElbedorMapView getMapView() {
		return getMapFragment().getMapView();
	}

	/** Shows the article this screen's intent names at an anchor; this screen has no wiki pane, so the wiki screen does. */
	public void startWikiFragmentWithAnchor(String anchor) {
		Intent intent = getIntent();
		startViewWikiActivity(this, intent.getIntExtra(EXTRA_MAPID, 0), intent.getLongExtra(EXTRA_POIID, 0), anchor,
				intent.getStringExtra(EXTRA_WIKIENTRY_URI));
	}

	/** Brings the map to the front; on this single-pane screen it always is. */
	public void showMap() {
		Logger.v("CityMaps2GoActivity.showMap");
	}

	/**
	 * A code taken in the redeem pane raised the map limit or unlocked all maps: back to the map,
	 * and on to the catalogue, where those maps are downloaded (as after a promotion).
	 */
	public void redeemOK() {
		Logger.d("CityMaps2GoActivity.redeemOK");
		showMap();
		startAllMapsActivity(this);
	}

	/** Shows the catalogue level the intent names; this screen has no catalogue pane, so the catalogue screen does. */
	public void startAllMaps(Intent intent) {
		startActivity(new Intent(intent).setClass(this, AllMapsActivity.class));
	}

	/** Shows the POI list the intent names; this screen has no POI pane, so the POI list screen does. */
	public void listPois(Intent intent) {
		startActivity(new Intent(intent).setClass(this, ListPoiActivity.class));
	}

	/** Shows a map on the main screen; map id 0 shows the map that is there. */
	public static void startViewMapActivity(Activity activity, int mapId) {
		startViewMapActivity(activity, mapId, null);
	}

	/** Shows a map with the POIs (listpois) or bookmarks (showbookmarks) that the extras name. */
	public static void startViewMapActivity(Activity activity, int mapId, Bundle extras) {
		Intent intent = new Intent(activity, CityMaps2GoActivity.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		if (mapId != 0) {
			intent.setAction(ACTION_VIEWMAP);
			intent.putExtra(EXTRA_MAPID, mapId);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}

	public static void startMyMapsActivity(Activity activity) {
		activity.startActivity(new Intent(activity, MyMapsActivity1.class));
	}

	public static void startAllMapsActivity(Activity activity) {
		Intent intent = new Intent(ACTION_ALLMAPS);
		intent.setPackage(activity.getPackageName());
		activity.startActivity(intent);
	}

	public static void startViewPoiActivity(Activity activity, int mapId, long poiId, long addressId) {
		Intent intent = new Intent(activity, ViewPoiActivity.class);
		intent.putExtra(EXTRA_MAPID, mapId);
		intent.putExtra(EXTRA_POIID, poiId);
		intent.putExtra(EXTRA_ADDRESSID, addressId);
		activity.startActivity(intent);
	}

	public static void startViewUserPinActivity(Activity activity, Uri userPin) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, userPin, activity, ViewUserPinActivity.class));
	}

	public static void startViewWikiActivity(Activity activity, int mapId, long poiId, String anchor, String wikiEntryUri) {
		Intent intent = new Intent(ACTION_VIEWWIKI);
		intent.setPackage(activity.getPackageName());
		intent.putExtra(EXTRA_MAPID, mapId);
		intent.putExtra(EXTRA_POIID, poiId);
		intent.putExtra(EXTRA_ANCHOR, anchor);
		intent.putExtra(EXTRA_WIKIENTRY_URI, wikiEntryUri);
		activity.startActivity(intent);
	}

	public static void startBuyProActivity(Activity activity, int mapId) {
		activity.startActivity(new Intent(activity, BuyProActivity.class).putExtra(EXTRA_MAPID, mapId));
	}

	public static void startHelpActivity(Activity activity, String file) {
		activity.startActivity(new Intent(activity, ViewHelpActivity.class).putExtra(EXTRA_HELPFILE, file));
	}

	public static void startGenericActivity(Activity activity, Class<?> clazz, String action) {
		activity.startActivity(new Intent(activity, clazz).setAction(action));
	}
}
