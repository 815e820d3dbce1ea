/*
 * Lists the maps held by the downloaded-maps content provider, sorted by name, and lets the user
 * open or delete one, or start the buy flow for it. A CursorLoader started in onCreate fills a
 * SimpleCursorAdapter through onLoadFinished and onLoaderReset. The adapter hands every cell to
 * setViewValue, which swaps the raw map id for a localized name, region text or fixed icon read
 * from the available-maps provider. onViewCreated must run before onResume because it stores the
 * banner view that setBannerVisibility later hides. The banner click assumes the host activity is
 * an InAppPurchaseActivity.
 */
package com.elbedor.android.lib.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.NotificationHelper;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.db.AvailableMapsProvider;
import com.elbedor.android.lib.db.DownloadedMapsProvider;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.maps.MapProvider;

public class MyMapsListFragment extends ElbedorListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SimpleCursorAdapter.ViewBinder {
	/**
	 * Created in onCreate with no cursor; the loader callbacks swap cursors in and out, and the
	 * content-observer flag lets it refresh when the cursor reports a change.
	 */
	private SimpleCursorAdapter adapter;
	/**
	 * Loader id, unique only within this fragment's LoaderManager; initLoader with the same id
	 * reattaches to an existing loader instead of creating another.
	 */
	private final static int LOADER = 1;

	/**
	 * Stored in onViewCreated and null before then, so setBanner and setBannerVisibility rely on
	 * that callback having run first.
	 */
	private View banner;
	public static final String TRACK_BANNER = "/buy/BannerDialog";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.allmaps_fragment, null);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Logger.v("MyMapsListFragment.onCreate");
		super.onCreate(savedInstanceState);						

		// every view is bound to the map id; setViewValue looks up the displayed values
		String uiBindFrom[] = {"MAP_ID", "MAP_ID", "MAP_ID"};						
		// Order matters: setViewValue dispatches on these view ids, not on the column index.
		int uiBindTo[] =      {R.id.maps_mapitem_mapname,                      R.id.maps_mapitem_region,                     R.id.maps_mapitem_icon};
		
		// Starts the loader or reconnects to the existing one; its cursor reaches the adapter only
		// through onLoadFinished.
		getLoaderManager().initLoader(LOADER, null, this);
		
        adapter = new SimpleCursorAdapter(
                getActivity().getApplicationContext(), 
                R.layout.maps_mapitem,
                null,                                              
                uiBindFrom,                                        
                uiBindTo,                                          
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        // Without this binder the adapter would show the raw MAP_ID number in the text views.
        adapter.setViewBinder(this);						
        setListAdapter(adapter);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.mymaps, menu); 
    	FrameworkHelper.showAsMenuAction(R.id.menu_frag_allmaps, menu);
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Returns true for the all-maps item; any other item returns whatever the superclass
    	// reports.
    	boolean pressed = true;
		if (item.getItemId() == R.id.menu_frag_allmaps) {
			CityMaps2GoActivity.startAllMapsActivity(getActivity());
		} else {
			pressed = super.onOptionsItemSelected(item);
		}
		return pressed;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
    	Logger.v("MyMapsListFragment.onViewCreated");
		super.onViewCreated(view, savedInstanceState);						
		// Lets a long press on a row open the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
		
		banner = getView().findViewById(R.id.banner);
		setBanner();
	}
	
	private void setBanner() {
		banner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d("MyMapsListFragment.clicked banner");
				Logger.track("button", "clicked", "AllMaps.Banner", 0L);
				((InAppPurchaseActivity) getActivity()).showBuyDialog(R.string.buy_plus_banner_text);
			}
		});
	}
	
	private void setBannerVisibility() {
		// Runs on every resume, so a plus package gained while this screen was paused hides the
		// banner when the user comes back.
		if (MapProvider.getInstance().hasPlusPackage()) {
			banner.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setBannerVisibility();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.mymaps_item, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		// The id field holds the row's _id value, which CursorAdapter uses as the item id; it is
		// narrowed to int for the MapProvider and activity calls.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (item.getItemId() == R.id.context_delete) {
			try {
				// On NotAvailableException the error is logged and shown, and the method still
				// returns true because the item was handled.
				MapProvider.getInstance().deleteDownloadedMap((int) info.id);
			} catch (NotAvailableException ex) {
				Logger.e("MyMapsListFragment.onContextItemSelected", ex);
				NotificationHelper.showError(R.string.error_map_not_available, getActivity());
			}
		} else if (item.getItemId() == R.id.context_update) {
			CityMaps2GoActivity.startBuyProActivity(getActivity(), (int) info.id);
		} else if (item.getItemId() == R.id.context_view) {
			showMap((int) info.id);
		} else {
			ret = super.onContextItemSelected(item);
		}

		return ret;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// id is the row's _id; if the map's database does not exist, an error is shown instead of
		// opening the map.
		int mapId = (int) id;
		if (MapProvider.getInstance().existsDownloadedMapDb(mapId)) {
			showMap(mapId);
		} else {
			NotificationHelper.showError(R.string.error_map_not_available, getActivity());
		}
	}

	private void showMap(int mapId) {
		Logger.v("MyMapsListFragment.showMap", "map:" + mapId);
		// The explicit target class plus a custom action, with the id in the mapId extra for the
		// receiving activity to read.
		Intent intent = new Intent(getActivity(), CityMaps2GoActivity.class);
		intent.setAction("com.elbedor.viewmap");
		intent.putExtra("mapId", mapId);
		startActivity(intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Logger.v("MyMapsListFragment.onCreateLoader");
        // _id is required by the cursor adapter, MAP_ID feeds every bound view, and MAP_NAME also
        // serves as the sort column.
        String projection [] = {"_id", "MAP_ID", "MAP_NAME"};
		CursorLoader loader = new CursorLoader(getActivity(), DownloadedMapsProvider.getContentUri(), projection, null, null, "MAP_NAME");
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor c) {
		Logger.v("MyMapsListFragment.onLoadFinished");
		// swapCursor leaves the previous cursor open; the loader owns it and closes it.
		adapter.swapCursor(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		Logger.v("MyMapsListFragment.onLoaderReset");
		// Drops the adapter's reference before the loader closes its cursor.
		adapter.swapCursor(null);
	}

	@Override
	public boolean setViewValue(View view, Cursor c, int col) {
		// For all three views col points at MAP_ID, so the same id drives each lookup.
		int mapId = c.getInt(col);
		Cursor myc;
		boolean ret;
		if (view.getId() == R.id.maps_mapitem_mapname) {
        	// Runs one provider query per text view per row, addressed by appending the id as a
        	// path segment; for example, id 42 gives a URI ending in /42.
        	myc = getActivity().getContentResolver().query(AvailableMapsProvider.getContentUri().buildUpon().appendPath(Integer.toString(mapId)).build(), 
        												   new String[]{"map_name_localized"}, null, null, null);
        	if (myc == null) {
        		Logger.e("MyMapsListFragment.setViewValue", "mapename: cursor was null, mapId:" + mapId);
        		// Returning false makes SimpleCursorAdapter fall back to its default binding,
        		// which writes the map id as text.
        		ret = false;
        	} else {
        		String name = "";
        		// An id with no matching row leaves the name empty rather than failing.
        		if (myc.moveToFirst()) {
        			name = myc.getString(0);
        		}
        		myc.close();
        		((TextView) view).setText(name);
        		ret = true;
        	}
		} else if (view.getId() == R.id.maps_mapitem_region) {
        	myc = getActivity().getContentResolver().query(AvailableMapsProvider.getContentUri().buildUpon().appendPath(Integer.toString(mapId)).build(), 
        												   new String[]{"country_name_localized",
        															    "state_name_localized"}, null, null, null);
        	if (myc == null) {
        		Logger.e("MyMapsListFragment.setViewValue", "region: cursor was null, mapId:" + mapId);
        		ret = false;
        	} else {
        		String region = "";
        		if (myc.moveToFirst()) {
        			region = myc.getString(0);
        			String state = myc.getString(1);
	    			// Example: country C with state S shows "S, C"; with a null state, only C
	    			// shows.
	    			if (state != null) {
	    				region = state + ", " + myc.getString(0);
	    			}
        		}
        		myc.close();
        		((TextView) view).setText(region);
        		ret = true;
        	}
        } else if (view.getId() == R.id.maps_mapitem_icon) {
        	((ImageView) view).setImageResource(R.drawable.maplisticondownloadedvector);
        	ret = true;
        } else {
        	// Any other view falls back to the adapter's default binding.
        	ret = false;
        }
        return ret;
	}
}
