/*
 * Hosts the full map list fragment and hands it the launching intent as its payload. On resume, a
 * search intent replaces that payload with a search-specific one. A search request passes the
 * fragment's current payload along as app data.
 */
package com.elbedor.android.lib.activities;

import android.content.Intent;
import android.os.Bundle;

import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;

public class AllMapsActivity extends InAppPurchaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.v("AllMapsActivity.onCreate");

		setContentView(R.layout.allmaps);

		AllMapsListFragment frag = (AllMapsListFragment) getSupportFragmentManager().findFragmentById(
				R.id.fragment_allmaps_full);
		// The fragment is found by id in the layout set just above, so setContentView must come
		// first.
		frag.setPayload(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.v("AllMapsActivity.onResume", "action:" + getIntent().getAction());
		if ("com.elbedor.availablemapssuggestionclick".equals(getIntent().getAction())) {
		}

		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			Logger.d("AllMapsActivity.onResume", "set search payload");
			AllMapsListFragment frag = (AllMapsListFragment) getSupportFragmentManager().findFragmentById(
					R.id.fragment_allmaps_full);
			frag.setPayload(FrameworkHelper.getSearchFragmentIntent(getIntent()));
		}
	}

	@Override
	public boolean onSearchRequested() {
		Logger.v("AllMapsActivity.onSearchRequested");
		startSearch(null, false, ((AllMapsListFragment) getSupportFragmentManager().findFragmentById(
				R.id.fragment_allmaps_full)).getPayload(), false);

		return true;
	}

}
