/*
 * Inflates the mymaps_fragment layout and adds the mymaps options menu. The all-maps item starts
 * the all-maps screen, and any other item goes to the base class. Options-menu participation is
 * switched on in onResume, so the menu is set up only once the fragment has resumed.
 */
package com.elbedor.android.lib.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;

public class MyMapsFragment extends ElbedorFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.v("MyMapsFragment.onCreateView");
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.mymaps_fragment, container, false);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.mymaps, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onResume() {
		Logger.v("MyMapsFragment.onResume");
		// Must come before the framework builds the menu, or onCreateOptionsMenu is never called
		// for this fragment.
		this.setHasOptionsMenu(true);
		
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == R.id.menu_frag_allmaps) {
			CityMaps2GoActivity.startAllMapsActivity(getActivity());
			handled = true;
		} else {
			// Items not handled here get the base class's result, so the host can still act on
			// them.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}	
	
}
