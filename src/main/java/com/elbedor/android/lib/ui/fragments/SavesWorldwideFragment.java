package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.adapters.SavesListWorldwideAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Fragment containing the list of downloaded maps having some saves for the current user.
 */
public class SavesWorldwideFragment extends UlmFragment implements AdapterView.OnItemClickListener {
	/**
	 * list view
	 */
	private ListView listView;

	/**
	 * worldwide adapter
	 */
	private SavesListWorldwideAdapter mAdapter;

	/**
	 * map id as key and, as value, the list of saves
	 */
	private Map<Integer, List<MapObject>> saves;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_saves_worldwide, null);

		// load list view
		listView = (ListView) v.findViewById(R.id.fragment_saves_lv);

		// load saves
		mAdapter = new SavesListWorldwideAdapter(getActivity(), loadSaves());

		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		// Insets come from the host activity, which must be an ElbedorActivity.
		listView.setPadding( 0, ((ElbedorActivity) getActivity()).getTintManager().getConfig().getPixelInsetTop(true), 0, ((ElbedorActivity) getActivity()).getTintManager().getConfig().getPixelInsetBottom() );

		// update title
		getActivity().setTitle(getResources().getQuantityString(R.plurals.saved_places_worldwide, getSavesCount(), getSavesCount()));

		return v;
	}


	/**
	 * Method called when user clicks on item of the list
	 *
	 * @param parent parent list view
	 * @param view view clicked
	 * @param position position of the view clicked
	 * @param id id of the item clicked
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getting clicked item
		SavesMapData savesMapData = mAdapter.getItem(position);

		// returning item in intent as the activity result
		Intent i = new Intent();
		// The caller reads the chosen map from this extra key.
		i.putExtra("EXTRA_MAP_ID", savesMapData.getMapId());
		getActivity().setResult(Activity.RESULT_OK, i);

		// finishing activity
		getActivity().finish();
	}

	/**
	 * Loads saved places to be displayed in a list
	 *
	 * @return list of maps' saved places
	 */
	private List<SavesMapData> loadSaves() {
		// get map id and list of saves from db
		saves = HubDb.loadSavesPerMap(getActivity().getContentResolver());

		// create list to be filled with data
		List<SavesMapData> maps = new ArrayList<SavesMapData>();

		// map name
		String name;

		// iterate around saves for each map id
		for (Map.Entry<Integer, List<MapObject>> entry : saves.entrySet()) {
			// map id
			int mapId = entry.getKey();

			// Saves with map id 0 belong to no downloaded map and are left out, matching
			// getSavesCount.
			if (mapId != 0) {
				// A map that is no longer downloaded is skipped, so the list can hold fewer
				// entries than the saves map.
				try {
					// loading map name
					name = MapProvider.getInstance().getDownloadedMap(mapId).getIName();

					// adds current map in list of maps having some saves
					maps.add(new SavesMapData(mapId, name, entry.getValue().size()));
				} catch (NotAvailableException e) {
					e.printStackTrace();
				}
			}
		}

		// sorts list
		Collections.sort(maps);

		// logs list
		for (SavesMapData s : maps) {
			Logger.i("SavesActivity.loadSaves()", "map: " + s.toString());
		}

		return maps;
	}

	/**
	 * Get the total number of saves of the current user (saves with map id 0 are not counted)
	 *
	 * @return the total number of saves
	 */
	public int getSavesCount() {
		int count = 0;

		// Must run after loadSaves, which fills the saves field; before that the field is null.
		for(Map.Entry<Integer, List<MapObject>> entry : saves.entrySet()) {
			if (entry.getKey() != 0) {
				count += entry.getValue().size();
			}
		}

		return count;
	}

	/**
	 * Small inner class used to store data passed to adapters
	 */
	public class SavesMapData implements Comparable<SavesMapData> {
		/**
		 * map id
		 */
		private int mapId;

		/**
		 * map name
		 */
		private String name;

		/**
		 * count of user's saved places in current map
		 */
		private int count;

		/**
		 * public constructor with all fields initialization
		 * @param mapId map id
		 * @param name map name
		 * @param count count of user's saved places in current map
		 */
		public SavesMapData(int mapId, String name, int count) {
			this.mapId = mapId;
			this.name = name;
			this.count = count;
		}

		/**
		 * Gets the count of user's saved places in current map
		 * @return the count of user's saved places in current map
		 */
		public int getCount() {
			return count;
		}

		/**
		 * Gets the map id
		 * @return the map id
		 */
		public int getMapId() {
			return mapId;
		}

		/**
		 * Gets the map name
		 * @return the map name
		 */
		public String getName() {
			return name;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString() {
			return "SavesMapData{" +
					"mapId=" + mapId +
					", name='" + name + '\'' +
					", count=" + count +
					'}';
		}

		/**
		 * Compares map names ignoring case
		 * @param another SavesMapData to be compared against this one
		 * @return the result of comparison of map names
		 */
		@Override
		public int compareTo(SavesMapData another) {
			// Case-insensitive order, so "paris" and "Paris" compare equal; a null name throws.
			return name.compareToIgnoreCase(another.name);
		}
	}
}
