/*
 * Lists available maps in one of four drill-down modes: countries, states, map types or maps. The
 * mode comes from the payload's mode extra, or defaults to countries, and a search action forces
 * it to maps. The mode decides the row layout, the column-to-view binding, the projection and the
 * content uri that a CursorLoader queries. Tapping a country, state or map type starts a new
 * all-maps screen in the next mode with a narrower data uri, and tapping a map starts the purchase
 * flow for its id. A banner offering the plus package is hidden once the provider reports that
 * package.
 */
package com.elbedor.android.lib.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ReflectionHelper;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.db.AvailableMapsProvider;
import com.elbedor.android.lib.maps.MapProvider;

public class AllMapsListFragment extends BasePayloadListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		SimpleCursorAdapter.ViewBinder {

	private View banner;

	/**
	 * Extra holding promotional text that onResume shows in a dialog.
	 */
	public static final String EXTRA_PROMO_TEXT = "promotext";

	/**
	 * Id of the promo notification, which is cancelled once its text is shown.
	 */
	public static final int NOTIFICATION_PROMO_ID = 1;
	private static final int LOADER = 2;
	private static final String EXTRA_MODE = "mode";

	/**
	 * Drill-down order: countries lead to states or map types, states lead to map types, and map
	 * types lead to maps.
	 */
	private static enum MODES {
		LISTCOUNTRIES, LISTMAPTYPES, LISTMAPS, LISTSTATES
	};

	private SimpleCursorAdapter adapter;
	/**
	 * Both are assigned in onCreateView before the loader is initialized there, and onCreateLoader
	 * reads them.
	 */
	String[] projection = null;
	Uri contentUri = null;
	private MODES mode;

	@Override
	public void onResume() {
		super.onResume();

		String promo = getPayload().getString(EXTRA_PROMO_TEXT);
		// A non-empty promo text cancels its notification and shows the text in a dialog whose OK
		// button simply closes it.
		if (StringHelper.isNotEmpty(promo)) {
			FrameworkHelper.getNotificationManager(getActivity()).cancel(NOTIFICATION_PROMO_ID);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(promo).setCancelable(true)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}

		setBannerVisibility();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Falls back to the activity's intent when no payload has been set yet, and then to an
		// empty bundle, so the getString calls below always have a bundle.
		if (getPayload() == null) {
			setPayload(getActivity().getIntent());
		}

		mode = MODES.LISTCOUNTRIES;
		Bundle payload = getPayload();
		if (payload == null) {
			payload = new Bundle();
			setPayload(payload);
		}
		String modeStr = payload.getString(EXTRA_MODE);
		if (modeStr != null) {
			// valueOf throws IllegalArgumentException for a string that is not a mode name.
			mode = MODES.valueOf(modeStr);
		}

		String[] uiBindFrom;
		int[] uiBindTo;

		int layout;
		String[] projection;

		// A search action forces map mode whatever mode was passed.
		boolean isSearch = Intent.ACTION_SEARCH.equals(getPayload().getString("action"));
		if (isSearch) {
			mode = MODES.LISTMAPS;
		}

		switch (mode) {
		case LISTCOUNTRIES:
			layout = R.layout.maps_country_item;
			// The from and to arrays pair columns with view ids by index; the flag view is filled
			// by setViewValue from the ISO code.
			uiBindFrom = new String[] { "ISO_CODE", "country_name_localized" };
			uiBindTo = new int[] { R.id.maps_country_item_flag, R.id.maps_country_item_label };

			// Column order matters: onListItemClick reads the country id at index 1.
			projection = new String[] { "_id", "COUNTRY_ID", "ISO_CODE", "country_name_localized", };
			contentUri = AvailableMapsProvider.getContentUriCountries();
			break;
		case LISTSTATES:
			layout = R.layout.maps_state_item;
			uiBindFrom = new String[] { "state_name_localized" };
			uiBindTo = new int[] { R.id.maps_state_item_label };
			// onListItemClick reads state_id at index 1.
			projection = new String[] { "_id", "state_id", "state_name_localized", };
			contentUri = getUri();
			break;
		case LISTMAPTYPES:
			layout = R.layout.maps_type_item;
			uiBindFrom = new String[] { "maptype_name_localized" };
			uiBindTo = new int[] { R.id.maps_type_item_name };
			// onListItemClick reads maptype_id at index 1, after the header offset.
			projection = new String[] { "_id", "maptype_id", "maptype_name_localized", };
			contentUri = getUri();
			break;
		case LISTMAPS:
			layout = R.layout.maps_mapitem;
			uiBindFrom = new String[] { "map_name_localized", "state_name_localized", "MAP_ID" };
			uiBindTo = new int[] { R.id.maps_mapitem_mapname, R.id.maps_mapitem_region, R.id.maps_mapitem_icon };
			// setViewValue reads the state and country names at indexes 3 and 4.
			projection = new String[] { "_id", "MAP_ID", "map_name_localized", "state_name_localized",
					"country_name_localized" };
			contentUri = getUri();
			// For a search, the query text is added as the query parameter, e.g. query "paris"
			// turns the maps uri into one ending in ?query=paris; when there is no data uri, the
			// general maps uri is used instead.
			if (isSearch) {
				if (contentUri == null) {
					contentUri = AvailableMapsProvider.getContentUri();
				}
				contentUri = contentUri.buildUpon().appendQueryParameter(SearchManager.QUERY,
						getPayload().getString(SearchManager.QUERY)).build();
			}
			Logger.d("AllMapsListFragment.onCreateView", "content uri: " + contentUri);
			break;
		default:
			throw new IllegalStateException();
		}
		this.projection = projection;

		// The loader's cursor arrives in onLoadFinished and is swapped into the adapter created
		// next.
		getLoaderManager().initLoader(LOADER, null, this);
		// The cursor is null until the loader delivers one.
		adapter = new SimpleCursorAdapter(getActivity().getApplicationContext(), layout, null, uiBindFrom, uiBindTo, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		// The binder fills the flag, region and map icon views; the adapter binds any other view
		// itself.
		adapter.setViewBinder(this);
		setListAdapter(adapter);
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.allmaps_fragment, null);

		return v;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_frag_mymaps);
		item.setEnabled(MapProvider.getInstance().hasDownloadedMaps());
		FrameworkHelper.showAsMenuAction(R.id.menu_frag_mymaps, menu);
		FrameworkHelper.showAsMenuAction(R.id.menu_frag_search_allmaps, menu);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.allmaps, menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		if (item.getItemId() == R.id.menu_frag_mymaps) {
			CityMaps2GoActivity.startMyMapsActivity(getActivity());
		} else if (item.getItemId() == R.id.menu_frag_search_allmaps) {
			getActivity().onSearchRequested();
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Logger.v("AllMapsListFragment.onViewCreated", "action:" + getAction());
		// In map-type mode, a header row meaning all map types is added before
		// super.onViewCreated; this header shifts data rows by one in onListItemClick.
		if (mode == MODES.LISTMAPTYPES) {

			ListView list = (ListView) getView().findViewById(android.R.id.list);
			list.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.maps_type_item_allmaps, null));
		}

		super.onViewCreated(view, savedInstanceState);

		// A suggestion click carries the map id as the last path segment of the data uri and goes
		// straight to the purchase flow.
		if ("com.elbedor.availablemapssuggestionclick".equals(getAction())) {
			downloadMap(Integer.parseInt(getUri().getLastPathSegment()));
		}

		// The banner is assigned here, before onResume calls setBannerVisibility later in the
		// lifecycle.
		banner = getView().findViewById(R.id.banner);
		setBanner();

	}

	private void setBanner() {
		setBannerVisibility();
		// A tap on the banner logs a tracking event and asks the host, which must be an
		// InAppPurchaseActivity, to show the buy dialog.
		banner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.d("clicked banner");
				Logger.track("button", "clicked", "AllMaps.Banner", 0L);
				((InAppPurchaseActivity) getActivity()).showBuyDialog(R.string.buy_plus_banner_text);
			}
		});
	}

	private void setBannerVisibility() {
		// The banner is only ever hidden here and never shown again.
		if (MapProvider.getInstance().hasPlusPackage()) {
			banner.setVisibility(View.GONE);
		}
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		switch (mode) {
		case LISTCOUNTRIES: {
			Cursor c = adapter.getCursor();

			c.moveToPosition(position);
			// Column 1 is COUNTRY_ID in the country projection.
			String countryId = c.getString(1);

			Uri stateUri = AvailableMapsProvider.buildStateListUri(countryId);
			// Checks whether the country has any states: one or more rows lead to the state list,
			// and none skip straight to the country's map types.
			Cursor statecursor = getActivity().getContentResolver().query(stateUri, new String[] { "_id" },
					null, null, null);
			if (statecursor == null) {
				Logger.e("AllMapsListFragments.onListItemClick", "cursor was null, countryId:" + countryId);
			} else {
				try {
					Intent intent = new Intent("com.elbedor.allmaps");
					FrameworkHelper.setClass(getActivity(), intent, CityMaps2GoActivity.class, AllMapsActivity.class);

					if (statecursor.moveToFirst()) {
						intent.setData(stateUri);
						intent.putExtra(EXTRA_MODE, MODES.LISTSTATES.name());
					} else {
						intent.setData(AvailableMapsProvider.buildMapTypeUri(countryId));
						intent.putExtra(EXTRA_MODE, MODES.LISTMAPTYPES.name());
					}

					startWithIntent(intent);

				} finally {
					// The probe cursor is closed even if starting the next screen throws.
					statecursor.close();
				}
			}

		}
			break;
		case LISTSTATES: {
			Intent intent = new Intent("com.elbedor.allmaps");
			FrameworkHelper.setClass(getActivity(), intent, CityMaps2GoActivity.class, AllMapsActivity.class);

			Cursor c = adapter.getCursor();
			c.moveToPosition(position);
			String stateId = c.getString(1);

			// The country id is taken from this screen's data uri and combined with the tapped
			// state id.
			intent.setData(AvailableMapsProvider.buildMapTypeUri(AvailableMapsProvider.getCountryId(getUri()), stateId));
			intent.putExtra(EXTRA_MODE, MODES.LISTMAPTYPES.name());

			startWithIntent(intent);
		}
			break;
		case LISTMAPTYPES:
			Logger.v("AllMapsListFragment.onListItemClick", " clicked on map type " + position + " id: " + id);
			Intent intent = new Intent("com.elbedor.allmaps");
			FrameworkHelper.setClass(getActivity(), intent, CityMaps2GoActivity.class, AllMapsActivity.class);

			String countryId = AvailableMapsProvider.getCountryId(getUri());
			String stateId = AvailableMapsProvider.getStateId(getUri());
			String mapTypeId = null;
			// the header row (all map types) has no id; data rows are shifted by one
			if (id > 0) {
				Cursor c = adapter.getCursor();
				// With the header at position 0, tapping position 3 reads cursor row 2.
				c.moveToPosition(position - 1);
				mapTypeId = c.getString(1);
			}
			intent.setData(AvailableMapsProvider.buildMapsUri(null, countryId, stateId, mapTypeId));
			intent.putExtra(EXTRA_MODE, MODES.LISTMAPS.name());
			startWithIntent(intent);
			break;
		case LISTMAPS:
			// The row id comes from the cursor's _id column and is used as the map id.
			downloadMap((int) id);
			break;
		}

	}

	private void downloadMap(int id) {
		CityMaps2GoActivity.startBuyProActivity(getActivity(), id);
	}

	private void startWithIntent(Intent intent) {
		FragmentActivity activity = getActivity();
		// Inside the main activity, the next list is shown through its startAllMaps; anywhere
		// else, a new activity is started.
		if (activity instanceof CityMaps2GoActivity) {
			((CityMaps2GoActivity) activity).startAllMaps(intent);
		} else {
			startActivity(intent);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		CursorLoader cursorLoader = new CursorLoader(getActivity(), contentUri, projection, null, null, null);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Rows appear only once the loaded cursor is handed to the adapter here.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor when the loader resets.
		adapter.swapCursor(null);

	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean handled = true;
		// The flag drawable name is built from the lowercased ISO code, e.g. "DE" gives flag_de.
		if (view.getId() == R.id.maps_country_item_flag) {
			((ImageView) view).setImageResource(ReflectionHelper.getDrawable("flag_"
					+ cursor.getString(columnIndex).toLowerCase()));
		} else if (view.getId() == R.id.maps_mapitem_region) {
			String stateName = cursor.getString(3);
			String countryName = cursor.getString(4);
			// Shows the country alone when the state name is null, otherwise "state, country".
			String region = stateName == null ? countryName : stateName + ", " + countryName;
			((TextView) view).setText(region);
		} else if (view.getId() == R.id.maps_mapitem_icon) {
			int mapId = cursor.getInt(columnIndex);
			// The icon column holds MAP_ID, so the icon marks maps that are already downloaded.
			if (MapProvider.getInstance().isDownloaded(mapId)) {
				((ImageView) view).setImageResource(R.drawable.maplisticondownloadedvector);
			} else {
				((ImageView) view).setImageResource(R.drawable.maplisticon);
			}
		} else {
			// Returning false lets the adapter bind the view with its default handling.
			handled = false;
		}
		return handled;
	}
}
