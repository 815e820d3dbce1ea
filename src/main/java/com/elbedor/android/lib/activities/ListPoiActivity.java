/*
 * Hosts ListPoiFragment and gives it the activity's intent as its payload on each start. When the
 * activity is resumed with a search intent, it replaces that payload with the intent
 * FrameworkHelper derives for search results. onSearchRequested records the map id in
 * PoiContentProvider before starting the system search, with the fragment payload passed as app
 * data.
 */
package com.elbedor.android.lib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.db.PoiContentProvider;
import com.elbedor.android.lib.maps.MapProvider;

public class ListPoiActivity extends LaunchActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.v("ListPoiActivity.onCreate");
		setContentView(R.layout.listpoi);

		Logger.d("ListPoiActivity.onCreate", "passing intent to fragment arguments");
	}

	@Override
	protected void onStart() {
		Logger.v("ListPoiActivity.onStart");
		super.onStart();
		// The fragment is declared in the listpoi layout, so it exists once onCreate has set the
		// content; the cast assumes fragment_listpoi_full is a ListPoiFragment.
		ListPoiFragment frag = (ListPoiFragment)getSupportFragmentManager().findFragmentById(
		        R.id.fragment_listpoi_full);
		frag.setPayload(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.v("ListPoiActivity.onResume", "action:" + getIntent().getAction());
		// onResume runs after onStart, so for search intents this payload replaces the one onStart
		// just set.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			Logger.d("ListPoiActivity.onRestart", "set search payload");
			ListPoiFragment frag = (ListPoiFragment)getSupportFragmentManager().findFragmentById(
			        R.id.fragment_listpoi_full);
			frag.setPayload(FrameworkHelper.getSearchFragmentIntent(getIntent()));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // The search item is visible only when at least one map has been downloaded.
        menu.findItem(R.id.menu_frag_search).setVisible(MapProvider.getInstance().hasDownloadedMaps());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onSearchRequested() {
		Logger.v("ListPoiActivity.onSearchRequested", "mapId:" + getMapId());
		ListPoiFragment frag = (ListPoiFragment)getSupportFragmentManager().findFragmentById(
		        R.id.fragment_listpoi_full);

		Logger.d("ListPoiActivity.onSearchRequested", "mapId:" + getMapId());
		// A map id of 0 means the intent has no mapId extra; the provider's current map is then
		// left as it was.
		if (getMapId() != 0) {
			PoiContentProvider.setCurrentMapId(getMapId());
		}
		// Starts with no initial query and no selected text, sends the fragment payload as app
		// search data, and uses local rather than global search; returning true consumes the
		// request.
		startSearch(null, false, frag.getPayload(), false);
		return true;
	}

	private int getMapId() {
		int mapId = 0;
		if (getIntent() != null) {
			mapId = getIntent().getIntExtra("mapId", 0);
		}
		return mapId;
	}
}
