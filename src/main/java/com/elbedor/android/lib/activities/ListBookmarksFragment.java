/*
 * Shows the user's saved bookmarks as a list loaded from LocalDataProvider, and opens a tapped
 * entry on the map or in the wiki view. reload() is the one refresh path: it re-queries, builds a
 * new BookmarkAdapter from a fresh array and invalidates the options menu, so onPrepareOptionsMenu
 * re-checks whether the show-on-map action applies. The bookmarks list and the adapter are
 * replaced together and must stay in step, because context-menu handling indexes bookmarks by row
 * id while clicks read from the adapter. BookmarkAndPin wraps a POI with an optional address, a
 * Wikipedia entry or a user pin, and its getters fall back across these in a fixed order.
 */
package com.elbedor.android.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.NotificationHelper;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.db.LocalDataProvider;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.maps.AddressLocation;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.Poi;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.maps.WikipediaEntry;
import com.elbedor.android.support.MenuCompat2;

import java.util.List;

import org.mapsforge.android.maps.GeoPoint;

public class ListBookmarksFragment extends BasePayloadListFragment {

	/**
	 * Bundle key put as true into the arguments handed to startViewMapActivity from the options
	 * menu.
	 */
	public static final String EXTRA_SHOWBOOKMARKS = "showbookmarks";

	/**
	 * Rebuilt on each reload() from the bookmarks array, so adapter position n and bookmarks index
	 * n are the same entry.
	 */
	private ArrayAdapter<BookmarkAndPin> adapter;
	private List<BookmarkAndPin> bookmarks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.listbookmarks, menu);
		FrameworkHelper.showAsMenuAction(R.id.menu_frag_showbookmarksonmap, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items other than show-on-map return false, so the activity or other fragments can still
		// handle them.
		boolean handled = true;
		if (item.getItemId() == R.id.menu_frag_showbookmarksonmap) {
			Logger.d("ListBookmarksFragement.onOptionsItemSelected", "show on map");
			Bundle arguments = new Bundle();
			arguments.putBoolean(ListBookmarksFragment.EXTRA_SHOWBOOKMARKS, true);
			CityMaps2GoActivity.startViewMapActivity(this.getActivity(), 0, arguments);
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_frag_showbookmarksonmap);
		// The action is hidden while bookmarks is null (before the first reload) or empty, so it
		// is offered only when there is at least one entry.
		item.setVisible(bookmarks != null && !bookmarks.isEmpty());
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.bookmarks_item, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The cast holds because onViewCreated registers the ListView for context menus, and an
		// AdapterView supplies AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean handled = true;
		if (item.getItemId() == R.id.context_delete) {
			// ArrayAdapter reports a row's position as its id, so info.id is also the index into
			// bookmarks; for example, a long-press on the third row gives id 2 and
			// bookmarks.get(2).
			BookmarkAndPin bookmark = bookmarks.get((int)info.id);
			try {
				PoiProvider.getInstance().storeBookmark(getActivity(), bookmark);
			} catch (NotAvailableException e) {
				Logger.e("ListBookmarksFragment.onContextItemSelected", e);
				NotificationHelper.showError(null, getActivity());
			}
			Logger.d("ListBookmarksFragment.onContextItemSelected", "id:"+info.id);
			// Runs whether or not the provider call threw, so the list always shows what
			// LocalDataProvider returns afterwards.
			reload();
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getPayload();
		// The payload is never left null for code that reads it later; an empty Bundle stands in
		// when none was set.
		if (arguments == null) {
			arguments = new Bundle();
			setPayload(arguments);
		}
		Logger.v("ListBookmarksFragment.onCreateView", "creating bookmarks list ..");
		// Runs each time the view is created, so returning to this fragment re-reads the
		// bookmarks.
		reload();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private void reload() {
		bookmarks = LocalDataProvider.findBookmarks(this.getActivity());
		adapter = new BookmarkAdapter(this.getActivity(), bookmarks.toArray(new BookmarkAndPin[bookmarks.size()]));
		this.setListAdapter(adapter);
		MenuCompat2.invalidateOptionsMenu(this.getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.v("ListBookmarksFragment.onViewCreated", "uh yeah ..");
		setEmptyText(getResources().getString(R.string.no_bookmarks_yet));
		// Long-presses on rows then reach onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(this.getListView());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Reads from the adapter; this is the same entry as bookmarks.get(position), because both
		// come from the same reload().
		BookmarkAndPin bookmark = adapter.getItem(position);
		// POI entries are checked first, then wiki entries; an entry that is neither, such as a
		// plain user pin, does nothing on click.
		if (bookmark.getPoi() != null) {
			Intent intent = new Intent();
			intent.setAction("com.elbedor.focuspoi");
			intent.putExtra("poiid", bookmark.getPoi().getId());
			intent.putExtra("mapId", bookmark.getMapId());
			// The address row id is sent only when this POI bookmark has an address.
			if (bookmark.address != null) {
				intent.putExtra("addressid", bookmark.address.getRowId());
			}

			Class<?> target = CityMaps2GoActivity.class;
			if (MapProvider.getInstance().isTabletMode()) {
				// do not finish bookmarks/pins when going back from View Map on tablets
				intent.putExtra("keepbookmarklistopen", true);
			}
			// setClass makes the intent explicit, so it always goes to this activity class, with
			// the action string carried along.
			intent.setClass(this.getActivity(), target);
			startActivity(intent);
		} else if (bookmark.isWikiBookmark()) {
			// Wiki entries open the wiki view with the entry id and the entry's IUri for this map
			// id.
			CityMaps2GoActivity.startViewWikiActivity(getActivity(), bookmark.getMapId(), bookmark.wikiEntry.getId(), null, bookmark.wikiEntry.getIUri(bookmark.getMapId()));
		}
	}

	/**
	 * The base ArrayAdapter fills the name TextView with each item's toString(), which is
	 * getName(); getView then sets the address label when there is one and fills the region and
	 * icon views.
	 */
	public static class BookmarkAdapter extends ArrayAdapter<BookmarkAndPin> {		
		public BookmarkAdapter(FragmentActivity activity, BookmarkAndPin[] bookmarks) {
			super(activity, R.layout.listbookmarks_item, R.id.listbookmarks_item_bookmarkname, bookmarks);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			View v = super.getView(position, convertView, parent);
			BookmarkAndPin b = this.getItem(position);

			if (b.address != null) {
				TextView name = (TextView)v.findViewById(R.id.listbookmarks_item_bookmarkname);
				name.setText(b.address.getLabel());
			}

			TextView region = (TextView)v.findViewById(R.id.listbookmarks_item_region);
			// Non-POI entries, and POIs whose boundary lookup fails, show an empty region.
			region.setText(b.getRegionName());

			ImageView icon = (ImageView)v.findViewById(R.id.listbookmarks_item_icon);
			icon.setImageResource(b.getTypeIconResource(getContext()));
			return v;
		}
	}
	
	
	/**
	 * Holds a user pin's row id, coordinates and name, none of which change after construction;
	 * getPoint builds a new GeoPoint on each call, and getUri derives the pin's Uri from the row
	 * id.
	 */
	public static class UserPinObject {
		
		private long mmobjectid;
		private double latitude;
		private double longitude;

		private String name;

		public UserPinObject(long mmobjectid, double latitude, double longitude, String name) {
			super();
			this.mmobjectid = mmobjectid;
			this.latitude = latitude;
			this.longitude = longitude;
			this.name = name;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}
		
		public GeoPoint getPoint() {
			return new GeoPoint(latitude, longitude);
		}
		
		public Uri getUri() {
			return LocalDataProvider.buildUserPinUri(mmobjectid);
		}
		
		public String getName() {
			return name;
		}
		
	}

	public static class BookmarkAndPin {
		public int mapId;
		public AddressLocation address;

		private Poi poi;
		private WikipediaEntry wikiEntry;

		private UserPinObject pin;
		/**
		 * Both flags default to false and change only through their setters.
		 */
		private boolean bookmarked;

		private boolean pinned;



		public BookmarkAndPin(Poi poi, int mapId, AddressLocation address) {
			super();
			this.poi = poi;
			this.mapId = mapId;
			this.address = address;
		}
		
		public BookmarkAndPin(WikipediaEntry w, int mapId) {
			this.wikiEntry = w;
			this.mapId = mapId;
		}
		
		/**
		 * Pin-only entries keep mapId at 0 and have no POI, address or wiki entry.
		 */
		public BookmarkAndPin(UserPinObject pin) {
			this.pin = pin;
		}

		public boolean isWikiBookmark() {
			return this.wikiEntry != null;
		}

		public String getName() {
			String label;
			// Order of preference: address label, pin name (only without a POI), POI name, wiki
			// name. For example, a POI bookmark with an address shows the address label, not the
			// POI name.
			if (address != null) {
				label = address.getLabel();
			} else if (poi == null && pin != null){
				label = pin.getName();
			} else if (poi != null) {
				label = poi.getIName();
			} else if (wikiEntry != null) {
				label = wikiEntry.getIName(true);
			} else {
				Logger.e("ListBookmarksFragement.BookmarkAndPin.getName", "inconsistent data");
				// An empty label instead of null, so toString() and the list row always get a
				// string.
				label = "";
			}
			return label;
		}

		@Override
		public String toString() {
			return getName();
		}

		public String getRegionName() {
			String region;
			
			// Only POIs have a region; a failed boundary lookup is logged and gives an empty
			// string, so the row still renders.
			if (poi == null) {
				region = "";
			} else {
				try {
					region = poi.getBoundary().getName();
				} catch (NotAvailableException e) {
					Logger.e("Bookmark.getRegionName", new RuntimeException("Error while getting boundary name.", e));
					region = "";
				}
			}
			
			return region;
		}


		public int getTypeIconResource(Context context) {
			int resourceid;
			
			// User pins without a POI or wiki entry fall to the last branch and get the
			// placeholder icon.
			if (poi != null) {
				resourceid = poi.getType().getDrawableResource(context);
			} else if (wikiEntry != null) {
				resourceid = R.drawable.mapcat_30;
			} else {
				Logger.e("ListBookmarksFragment.getTypeIconResource", "invalid state");
				resourceid = R.drawable.emptycat;
			}
			
			return resourceid;
		}

		public Long getElbedorId() {
			Long id;
			// The wiki entry is checked before the POI; user pins give null rather than 0.
			if (isWikiBookmark()) {
				id = Long.valueOf(wikiEntry.getId());
			} else if (poi != null) {
				id = Long.valueOf(poi.getId());
			} else {
				id = null;
			}
			return id;
		}

		public Poi getPoi() {
			return poi;
		}

		public AddressLocation getAddress() {
			return address;
		}

		public long getAddressId() {
			// 0 stands for no address.
			return address == null ? 0 : address.getRowId();
		}

		public int getMapId() {
			return mapId;
		}

		public void setBookmarked(boolean bookmark) {
			this.bookmarked = bookmark;
		}

		public void setPinned(boolean pinned) {
			this.pinned = pinned;
		}

		public UserPinObject getUserPin() {
			return pin;
		}

		public boolean isPinned() {
			return this.pinned;
		}
		
		public boolean isBookmarked() {
			return this.bookmarked;
		}
		
		public GeoPoint getPoint() {
			GeoPoint p;
			// Address, then pin, then POI; a wiki-only entry gives null.
			if (address != null) {
				p = address.getPoint();
			} else if (pin != null) {
				p = pin.getPoint();
			} else if (poi != null) {
				p = poi.getPoint();
			} else {
				p = null;
			}
			return p;
		}

		public boolean isUserPin() {
			return pin != null;
		}
		
	}

}
