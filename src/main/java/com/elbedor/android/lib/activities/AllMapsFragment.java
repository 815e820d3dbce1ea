/*
 * Shows the all-maps layout with an options menu. Its my-maps item is enabled only while the map
 * provider reports downloaded maps. Choosing that item starts the my-maps screen, and every other
 * item falls back to the default handling.
 */
package com.elbedor.android.lib.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.MapProvider;

public class AllMapsFragment extends ElbedorFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.allmaps_fragment, container, false);
		// Without this call, the menu callbacks below are not invoked for this fragment.
		setHasOptionsMenu(true);
		return v;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_frag_mymaps);
		item.setEnabled(MapProvider.getInstance().hasDownloadedMaps());

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.allmaps, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		if (item.getItemId() == R.id.menu_frag_mymaps) {
			CityMaps2GoActivity.startMyMapsActivity(getActivity());
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
}
