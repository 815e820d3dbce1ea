/*
 * Shows the points of interest of a map, either as a category drill-down or as a sortable list of
 * POIs, and sends taps on either to further screens. onResume calls loadList once while adapter is
 * null, and onCreateView resets it to null. loadList reads level, category, coordinates and flags
 * from the payload and then sets one of two adapters: PoiTypeAdapter over poiTypes or PoiAdapter
 * over pois. It can also add header rows whose tag objects OnTypeClickListener dispatches on. The
 * sort buttons call sortBy, which needs the list and adapter that loadList built. Category taps
 * reopen this list one level deeper through startNewListPoiActivity.
 */
package com.elbedor.android.lib.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.NotificationHelper;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.exceptions.ElbedorException;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.maps.PoiProvider.SortBy;
import com.elbedor.android.lib.maps.PoiType;
import com.elbedor.android.lib.maps.SortedPoi;
import com.elbedor.android.lib.model.Boundary;
import com.elbedor.android.support.MenuCompat2;
import com.elbedor.android.util.renderer.Map;
import com.elbedor.android.util.renderer.MapHelper;

import java.util.List;
import java.util.Vector;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.core.GeoCoordinate;

public class ListPoiFragment extends BasePayloadFragment {
	
	public static final String EXTRA_LAT = "lat";
	public static final String EXTRA_LONG = "long";
	public static final String EXTRA_LEVEL = "level";
	public static final String EXTRA_CAT = "cat";
	public static final String EXTRA_LISTPOIS = "listpois";
	public static final String EXTRA_FORCESHOWPOIS = "forceshowpois";
	public static final String EXTRA_SHOWDISTANCE_BOOL = "showDist";
	private static final String DATA_SHOWALL = "showall";
	/**
	 * Category value that loadList queries as category 0 with the wiki flag set; it also shows the
	 * relevance button and defaults to relevance order.
	 */
	public static final int CAT_WIKIPLUS = 1000003;
	
	/**
	 * Category that always lists POIs directly and never shows the drill-down.
	 */
	private static final int CAT_TOPPLACES = 28;

	private static final int CONF_SIZE_CATEGORYDRILLDOWNLIMIT = 10;
	
	/**
	 * Null until loadList sets it to a PoiTypeAdapter or a PoiAdapter. onResume loads only while
	 * it is null, and onPrepareOptionsMenu checks its type.
	 */
	private BaseAdapter adapter;
	
	private ListView listView;
	
	/**
	 * Backing list of PoiAdapter; the drill-down branch of loadList sets it to null.
	 */
	private List<SortedPoi> pois;
	/**
	 * Backing list of PoiTypeAdapter, filled only in the drill-down branch.
	 */
	private List<PoiType> poiTypes;
	
	private LayoutInflater inflater;

	private Button distance;

	private Button relevance;

	private Button bookingButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.v("ListPoiFragment.onCreateView");
		
		// Clearing the adapter makes the next onResume rebuild the list for this new view.
		adapter = null;
		
        View v = inflater.inflate(R.layout.listpoi_fragment, container, false);
		
		this.inflater = inflater;		
		
		// Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
        
        return v;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.v("ListPoiFragment.onActivityCreated");
		
		super.onActivityCreated(savedInstanceState);
		
		// The other sort buttons, the list and the booking button are looked up only when this
		// button exists in the activity layout; otherwise those fields stay null.
		Button byName = (Button) getActivity().findViewById(R.id.fragment_listpoi_orderbyname);
		if(byName!=null) {
			byName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onNameClicked(v);
				}
				
			});

			distance = (Button) getActivity().findViewById(R.id.fragment_listpoi_orderbydistance);
			distance.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onDistanceClicked(v);
				}
				
			});

			
			relevance= (Button) getActivity().findViewById(R.id.fragment_listpoi_orderbyrelevance);
			relevance.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onRelevanceClicked(v);
				}
			});
			
			listView = (ListView) getActivity().findViewById(R.id.fragment_listpoi_list);
			
			bookingButton = (Button) getActivity().findViewById(R.id.fragment_listpoi_book);
			bookingButton.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					try {
						Map dm = MapProvider.getInstance().getDownloadedMap(getMapId());
						Rect boundary = dm.getBoundary();
						// The search radius is half of the corner-to-corner distance, divided by
						// 1000 and rounded up. For example, a diagonal of 5300 gives
						// ceil(5300/2000) = 3.
						double radius = GeoCoordinate.sphericalDistance(boundary.left, boundary.top, boundary.right, boundary.bottom);
						radius = Math.ceil(radius/2000); //passing radius in km

						// The Rect holds integer map coordinates, so its center is converted to
						// degrees: centerY gives latitude and centerX gives longitude.
						double latitude = MapHelper.toDegrees(boundary.centerY());
						double longitude = MapHelper.toDegrees(boundary.centerX());
						
						String uri = ViewPoiFragment.getBookingDomain() + "searchresults.html?aid=YOUR_BOOKING_AID&latitude="+latitude +"&longitude="+longitude+"&radius="+radius;
						Logger.d("ListPoiFragment.book.onClick", "opening url:"+uri);
						
						Intent myIntent = new Intent(Intent.ACTION_VIEW, 
														Uri.parse(uri));
						startActivity(myIntent);
					} catch (NotAvailableException e) {
						Logger.e("ListPoiFragment.booking.onClick", e);
					}
				}
				
			});
			
		}
	}

	/**
	 * Disables the button of the current order so it cannot be picked again. The distance button
	 * also stays disabled while the payload says the location is unknown.
	 */
	private void setSortButtonEnabled() {
		Button orderByDistance = (Button) getActivity().findViewById(R.id.fragment_listpoi_orderbydistance);
		Button orderByName = (Button) getActivity().findViewById(R.id.fragment_listpoi_orderbyname);

		if(orderByDistance!=null) {
			orderByDistance.setEnabled(orderedBy!=SortBy.DISTANCE&&isLocationKnown());
		}
		if(orderByName!=null) {
			orderByName.setEnabled(orderedBy!=SortBy.NAME);
		}
		relevance.setEnabled(orderedBy!=SortBy.RELEVANCE);
	}
	
	private void onNameClicked(View v) {
		Logger.v("ListPoiFragment.onNameClicked");
		
		sortBy(SortBy.NAME);
	}

	private void onDistanceClicked(View v) {
		Logger.v("ListPoiFragment.onDistanceClicked");
		
		sortBy(SortBy.DISTANCE);
	}
	
	private void onRelevanceClicked(View v) {
		Logger.v("ListPoiFragment.onRelevanceClicked");
		
		sortBy(SortBy.RELEVANCE);
	}
	
	private SortBy orderedBy;
	/**
	 * Records the order, updates the buttons, sorts pois in place through PoiProvider and then
	 * refreshes the views. It relies on pois and adapter from the POI branch of loadList.
	 */
	private void sortBy(SortBy sort) {
		orderedBy = sort;
		
		setSortButtonEnabled();
		PoiProvider.getInstance().sort(pois, sort);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Chooses between two modes from the payload: a drill-down of subcategories with header
	 * shortcuts, or a POI list that is sorted and optionally searched. It then updates the menu
	 * and the booking button. Without a payload it only logs.
	 */
	public void loadList() throws ElbedorException {
		
		Bundle payload = getPayload();
		
		if(payload==null) {
			Logger.e("ListPoiFragment.onResume", "missing extras");
		} else {
			try {
				
				int mapId = getMapId();

				Logger.d("ListPoiFragment.loadList", "mapId:"+mapId+" catLevel:"+getCatLevel()+", cat:"+getCategory());
				
				// Bundle.getDouble returns 0.0 for a missing key, so an absent position becomes
				// 0,0.
				GeoPoint origin = new GeoPoint(payload.getDouble(ListPoiFragment.EXTRA_LAT), payload.getDouble(ListPoiFragment.EXTRA_LONG));
				boolean forceShowPois = payload.getBoolean(ListPoiFragment.EXTRA_FORCESHOWPOIS, false);
				
				// Starts from empty lists so that the size check further down works when no
				// category query runs.
				pois = new Vector<SortedPoi>();
				poiTypes = new Vector<PoiType>();
				
				relevance.setVisibility(View.GONE);
				// POIs are fetched by category when browsing, not searching, at a level above 0.
				// They are also fetched at level -1 (the nearby list), for top places and for wiki
				// plus. For example, a search at level 2 skips this step and uses only the query
				// below.
				if(!(Intent.ACTION_SEARCH.equals(getAction())&&getCatLevel()>0)&&getCatLevel()>0
						||getCatLevel()==-1||getCategory()==CAT_TOPPLACES||getCategory()==CAT_WIKIPLUS) {
					Logger.d("ListPoiFragment", "getPois by category first");

					int level;
					level = getCatLevel();
					// The nearby level -1 is queried as level 0.
					if(getCatLevel()==-1) {
						level = 0;
					}
					int cat = getCategory();
					if(getCategory()==CAT_WIKIPLUS) {
						
						cat = 0;
						relevance.setVisibility(View.VISIBLE);
					}
					pois = PoiProvider.getInstance().getPois(mapId, cat, level, origin, getCategory()==CAT_WIKIPLUS, 0);
				}
				

				PoiType poiType = null;
				// Top places and wiki plus have no PoiType here, so poiType stays null and
				// hasSubCats stays true.
				if(getCategory()==CAT_TOPPLACES||getCategory()==CAT_WIKIPLUS) {
				} else {
					poiType = PoiProvider.getInstance().getPoiType(getCategory(), getCatLevel());
				}
				
				boolean hasSubCats = true;
				
				// A type whose id equals the requested category counts as a leaf, which rules out
				// the drill-down.
				if(poiType!=null&&poiType.getObj_type_id()==getCategory())
				{
					hasSubCats=false;
				}
				
				boolean actionIsSearch = Intent.ACTION_SEARCH.equals(getAction());
				boolean tooManyPoisToList = (pois.size()>CONF_SIZE_CATEGORYDRILLDOWNLIMIT);
				// Shows the category drill-down list, not the POIs, only for a plain browse at
				// level 2 or lower. A browse at level 1 or 2 drills down only if it found more
				// than CONF_SIZE_CATEGORYDRILLDOWNLIMIT POIs, for example 11 against the limit of
				// 10. With 10 or fewer it shows them directly. forceShowPois, set by the "show
				// all" header, always skips the drill-down.
				if(!forceShowPois&&getCategory()!=CAT_TOPPLACES&&getCategory()!=CAT_WIKIPLUS&&getCatLevel()!=-1&&!actionIsSearch
						&&(getCatLevel()<=0||tooManyPoisToList)&&hasSubCats&&getCatLevel()<=2) {

					
					// In drill-down mode only poiTypes is shown, and pois is dropped.
					pois.clear();
					pois = null;

					Logger.d("ListPoiFragment", "getPoiTypes");
					poiTypes = PoiProvider.getInstance().getPoiTypes(mapId, getCategory(), getCatLevel());

					// At the root of a single-map list, guide POIs come first as header rows. Each
					// row is tagged with its SortedPoi so OnTypeClickListener can open it.
					if (getCatLevel() == 0 && !MapProvider.getInstance().isMultiMapMode()) {
						List<SortedPoi> listWikipedia = PoiProvider.getInstance().getGuideHeaderPois(mapId);
						for (SortedPoi wikiEntry : listWikipedia) {
							View view = inflater.inflate(R.layout.listitem_poi_wiki, null);
							fillWikipediaPoi(view, wikiEntry);
							listView.addHeaderView(view, wikiEntry, true);
						}
					}
					
					// The root also gets the wiki plus row, and the nearby row only when the
					// location is known.
					if(getCatLevel()==0) {
						addWikiPlusRow(listView);
					}
					if (getCatLevel()==0&&isLocationKnown()) {
						addNearbyRow(listView);
					}
					if(getCatLevel()==0) {
					}
					
					// Below the root, a header tagged DATA_SHOWALL reopens the same category with
					// forceShowPois set, which skips the drill-down.
					if(!actionIsSearch&&getCatLevel()>0) {
						View showAllHeader = getLayoutInflater(null).inflate(R.layout.listitem_poi_showallheader, null);
						ImageView headerImageView = (ImageView) showAllHeader.findViewById(R.id.listitem_poi_showallheader_image);
						
						headerImageView.setImageResource(poiType.getDrawableResource(getActivity()));
						listView.addHeaderView(showAllHeader, DATA_SHOWALL, true);
					}
					
					// All header rows are added before setAdapter; ListView on older platforms
					// rejects headers added after an adapter is set.
					adapter = new PoiTypeAdapter();
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new OnTypeClickListener());
					
					setOrderByVisible(false);
				} else {
					String query = payload.getString(SearchManager.QUERY);
					
					// A non-empty search query replaces whatever the category query returned.
					if(Intent.ACTION_SEARCH.equals(getAction())&&query!=null&&query.length()>0) {
						Logger.d("ListPoiFragment", "getPois by query");
						
						pois = PoiProvider.getInstance().getPois(mapId, origin, query, getCategory() == CAT_WIKIPLUS);

						if (pois.size() == 0) {
							// This header tag is a plain Object. OnPoiClickListener ignores the
							// row because ListView reports header rows with an id of -1.
							addCustomRow(listView, R.string.no_search_results, 0, new Object());
						}
					}
					
					adapter = new PoiAdapter();
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new OnPoiClickListener());
					
					if(isLocationKnown()) {
						PoiProvider.getInstance().updateDistance(pois, origin);
					}
					
					
					// The default order is relevance for wiki plus, distance when the location is
					// known, and name otherwise.
					if(getCategory()==CAT_WIKIPLUS) {
						orderedBy = SortBy.RELEVANCE;
					} else if(isLocationKnown()) {
						orderedBy = SortBy.DISTANCE;
					} else {
						orderedBy = SortBy.NAME;
					}
					sortBy(orderedBy);
					setSortButtonEnabled();
					
					setOrderByVisible(isLocationKnown()||getCategory()==CAT_WIKIPLUS);
				} 
				// Makes onPrepareOptionsMenu run again so the menu matches the adapter that was
				// just set.
				MenuCompat2.invalidateOptionsMenu(getActivity());
				
				// The booking button shows only for categories in the map provider's hotel set.
				if(MapProvider.getInstance().getHotelCategories().contains(getCategory())) {
					bookingButton.setVisibility(View.VISIBLE);
				} else {
					bookingButton.setVisibility(View.GONE);
				}
				
				
			} catch (NotAvailableException e) {
				Logger.e("ListPoiFragment.onResume", e);
			}

		}
	}
	
	/**
	 * Marker type for a header tag; OnTypeClickListener recognizes header rows by the class of
	 * their tag.
	 */
	private class NearbyItem {}

	private void addNearbyRow(ListView listView2) {
		addCustomRow(listView2, R.string.nearby, R.drawable.mapcat_100000, new NearbyItem());
	}

	/**
	 * Inflates a category-style row with the given text and icon and adds it as a selectable
	 * header tagged with payload. getItemAtPosition later returns that tag.
	 */
	private void addCustomRow(ListView listView2, int name, int drawableReference, Object payload) {
		View view = inflater.inflate(R.layout.listitem_poitype, null);
		TextView text = (TextView) view.findViewById(R.id.listitem_poitype_name);
		text.setText(name);
		ImageView image = (ImageView) view.findViewById(R.id.listitem_poitype_image);
		image.setImageResource(drawableReference);
		listView2.addHeaderView(view, payload, true);
	}
	
	private class TopPlacesItem {}
	private void addTopPlacesRow(ListView listView2) {
		addCustomRow(listView2, R.string.top_places, R.drawable.mapcat_28, new TopPlacesItem());
	}
	
	private class WikiPlusItem {}
	private void addWikiPlusRow(ListView listView2) {
		addCustomRow(listView2, R.string.wiki_plus, R.drawable.mapcat_100003, new WikiPlusItem());
	}

	/**
	 * Checks for a null activity and a missing order-by bar, since either may be absent.
	 */
	private void setOrderByVisible(boolean b) {
		int visible = View.VISIBLE;
		if(!b) {
			visible = View.GONE;
		}
		
		if(getActivity()!=null&&getActivity().findViewById(R.id.fragment_listpoi_orderby)!=null) {
			getActivity().findViewById(R.id.fragment_listpoi_orderby).setVisibility(visible);
		}
	}

	/**
	 * In multi-map mode the map id comes from the payload; otherwise the provider's city map is
	 * used.
	 */
	private int getMapId() {
		return MapProvider.getInstance().isMultiMapMode() ? getPayload().getInt("mapId") : MapProvider.getInstance().getCityMapId();
	}
	
	private int getCatLevel() {
		return getPayload().getInt(EXTRA_LEVEL);
	}
	
	private int getCategory() {
		return getPayload().getInt(EXTRA_CAT);
	}
	
	/**
	 * Levels wrap after 3: 0→1, 2→3, 3→0, and -1 also gives 0. A result of 0 tells
	 * OnTypeClickListener there is no deeper level.
	 */
	private int getNextLevel() {
		int nextLevel = getCatLevel();
		
		if(nextLevel==3) {
			nextLevel = 0;
		} else {
			nextLevel += 1;
		}
		
		return nextLevel;
	}

	@Override
	public void onResume() {
		Logger.v("ListPoiFragment.onResume", "action:"+getAction()+", extras:"+getPayload());
		
		super.onResume();
		
		// A POI suggestion action forwards the activity's own intent to CityMaps2GoActivity; the
		// list still loads below.
		if("com.elbedor.poisuggestionclick".equals(getAction())) {
			Intent intent = getActivity().getIntent();
			intent.setClass(getActivity(), CityMaps2GoActivity.class);
			startActivity(intent);
		}

		// Loads only once per created view, because later resumes find the adapter already set.
		if(adapter==null) {
			try {
				loadList();
			} catch (ElbedorException e) {
				Logger.e("ListPoiFragment.onResume", e);
				
				NotificationHelper.showErrorAndFinish("Something went wrong while loading the places.", getActivity());
			}
		}

		
		if(isLocationKnown()) {
			distance.setVisibility(View.VISIBLE);
		} else {
			distance.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.v("ListPoiFragment.onCreate");
	}
	
	/**
	 * Reads the show-distance flag; a missing key reads as false.
	 */
	private boolean isLocationKnown() {
		return getPayload().getBoolean(EXTRA_SHOWDISTANCE_BOOL);
	}
	
	private void startNewListPoiActivity(Bundle emptyExtras, int parentCategory, int category) {
		startNewListPoiActivity(emptyExtras, parentCategory, category, false);
	}
	/**
	 * Copies the current payload and overrides the level (passed as parentCategory), the category
	 * and the force flag. In tablet mode the hosting activity must be a CityMaps2GoActivity, which
	 * shows the list itself; otherwise a new ListPoiActivity starts.
	 */
	private void startNewListPoiActivity(Bundle emptyExtras, int parentCategory, int category, boolean forceShowPois) {
		Intent intent = new Intent();
		intent.setAction("com.elbedor.listpois");
		intent.putExtras(emptyExtras);
		intent.putExtra(EXTRA_LEVEL, parentCategory);
		intent.putExtra(EXTRA_CAT, category);
		intent.putExtra(EXTRA_FORCESHOWPOIS, forceShowPois);
		
		if(MapProvider.getInstance().isTabletMode()) {
			CityMaps2GoActivity activity = (CityMaps2GoActivity) getActivity();
			Logger.d("OnTypeClickListener.onItemClick", "new extras:"+intent.getExtras());
			
			activity.listPois(intent);
		} else {
			intent.setClass(getActivity(), ListPoiActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// "Show on map" appears only for a POI list, and only while the embedded wiki container is
		// not visible.
		boolean searchResultsVisible = adapter instanceof PoiAdapter;
		boolean isWikipediaHidden = true;
		
		FragmentActivity activity = getActivity();
		if(activity!=null) {
			View wikiContainerView = activity.findViewById(R.id.fragment_viewwiki_embedded_container);
			if(wikiContainerView!=null&&wikiContainerView.getVisibility()==View.VISIBLE) {
				isWikipediaHidden = false;
			}
			
			menu.findItem(R.id.menu_frag_showonmap).setVisible(searchResultsVisible&&isWikipediaHidden);
			menu.findItem(R.id.menu_frag_viewmap).setVisible(!MapProvider.getInstance().isTabletMode());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.listpois, menu);

		FrameworkHelper.showAsMenuAction(R.id.menu_frag_search, menu);
		FrameworkHelper.showAsMenuAction(R.id.menu_frag_showonmap, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		if (item.getItemId() == R.id.menu_frag_viewmap) {
			CityMaps2GoActivity.startViewMapActivity(getActivity(), getMapId());
		} else if(item.getItemId() == R.id.menu_frag_search) {
			getActivity().onSearchRequested();
		} else if(item.getItemId() == R.id.menu_frag_showonmap) {
			// Sets EXTRA_LISTPOIS on the payload before handing it to the map screen.
			Bundle data = getPayload();
			if(data!=null) {
				data.putBoolean(ListPoiFragment.EXTRA_LISTPOIS, true);
			}
			
			CityMaps2GoActivity.startViewMapActivity(getActivity(), getMapId(), data);			
		} else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Every field is set in both branches, so a reused row never keeps values from an earlier POI.
	 */
	protected void fillPoi(View view, SortedPoi poi) {
		TextView nameView = (TextView) view.findViewById(R.id.listitem_poi_name);
		nameView.setText(poi.getIName());
		
		TextView locationView = (TextView) view.findViewById(R.id.listitem_poi_location);
		try {
			Boundary boundary = poi.poi.getBoundary();
			locationView.setText(boundary.getName());
		} catch (NotAvailableException e) {
			locationView.setText("");
			
			Logger.e("ListPoiFragment.getView", e);
		}
		
		TextView typeView = (TextView) view.findViewById(R.id.listitem_poi_type);
		PoiType type = poi.poi.getType();
		if(type!=null) {
			typeView.setText(poi.poi.getType().getName());
		} else {
			typeView.setText("");
			
		}
		
		
		TextView distTxt = (TextView) view.findViewById(R.id.listitem_poi_distance);
		if(isLocationKnown()) {
			distTxt.setText(poi.getIDistance());
		} else {
			distTxt.setText("");
		}
		
		ImageView img = (ImageView) view.findViewById(R.id.listitem_poi_image);
		if(type!=null) {
			img.setImageResource(type.getDrawableResource(getActivity()));
		} else {
			img.setImageResource(R.drawable.emptycat);
		}
		
		// POIs with a wiki entry show their type icon as the background with the wiki overlay on
		// top. Other rows clear the background so a reused row loses an earlier overlay.
		if(poi.poi!=null&&type!=null&&poi.poi.hasWikipediaEntry()) {
			img.setBackgroundResource(type.getDrawableResource(getActivity()));
			img.setImageResource(R.drawable.mapcatoverlaywikiplus);
		} else {
			img.setBackgroundResource(0);
		}
	}
	
	protected void fillWikipediaPoi(View view, SortedPoi wikiEntry) {
		TextView nameView = (TextView) view.findViewById(R.id.listitem_poi_wiki_name);
		nameView.setText(wikiEntry.getIName());

		ImageView image = (ImageView) view.findViewById(R.id.listitem_poi_wiki_image);
		if(wikiEntry.poi.getType()!=null) {
			image.setBackgroundResource(wikiEntry.poi.getType().getDrawableResource(getActivity()));
		} else {
			image.setImageResource(R.drawable.emptycat);
		}
		image.setImageResource(R.drawable.mapcatoverlaywikiplus);

		TextView abstractTxt = (TextView) view.findViewById(R.id.listitem_poi_wiki_abstract);
		abstractTxt.setText(wikiEntry.wikipediaEntry.getIAbstract());
		
		TextView distanceTxt = (TextView) view.findViewById(R.id.listitem_poi_wiki_distance);
		// A distance of Double.MAX_VALUE counts as unknown and shows as blank.
		if(isLocationKnown()&&wikiEntry.getDistance()!=Double.MAX_VALUE) {
			distanceTxt.setText(wikiEntry.getIDistance());
		} else {
			distanceTxt.setText("");
		}
	}
	
	private class PoiAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return pois.size();
		}

		@Override
		public Object getItem(int position) {
			return pois.get(position);
		}

		@Override
		public long getItemId(int position) {
			SortedPoi poi = pois.get(position);
			
			// If the row has no POI object, the wiki entry's id is used as the row id.
			return poi.poi!=null ? poi.poi.getId() : poi.wikipediaEntry.getId();
		}

        /**
         * Rows with and without a wiki entry are reported as separate view types, so ListView
         * recycles rows only between items of the same type.
         */
        public int getViewTypeCount() {
            return 2;
        }
        
        // Get the type of View that will be created by getView(int, View, ViewGroup)
        // for the specified item.
        public int getItemViewType(int iPosition)
        {
        	SortedPoi poi = pois.get(iPosition);
        	
            if (poi.wikipediaEntry!=null)
                return 1;
            else
                return 0;
        }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SortedPoi poi = pois.get(position);
				
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_poi, null);
			}
			
			fillPoi(convertView, poi);
			
			return convertView;
		}
		
	}
	
	private class PoiTypeAdapter extends BaseAdapter {
		
		private static final int CONF_LENGTH_CATEGORYSUBNAMESTEXT = 25;

		@Override
		public int getCount() {
			return poiTypes.size();
		}

		@Override
		public Object getItem(int position) {
			return poiTypes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return poiTypes.get(position).getObj_type_id();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final PoiType type = poiTypes.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_poitype, null);
			}
			
			TextView name = (TextView) convertView.findViewById(R.id.listitem_poitype_name);
			// Names and icons use the next level, because these rows are children of the current
			// level.
			name.setText(type.getCategoryName(getNextLevel()));

			TextView subnames = (TextView) convertView.findViewById(R.id.listitem_poitype_subs);
			int level = getNextLevel();
			// For next levels up to 2, the subtitle lists the names one level deeper, separated by
			// commas and trimmed to 25 characters. The subtitle is hidden when no subtypes exist,
			// and a lookup failure leaves it blank.
			if(level<=2) {
				try
				{
					
					List<PoiType> subtypes = PoiProvider.getInstance().getPoiTypes(getMapId(), type.getCategoryId(level), level);
					String text = "";
					String prefix = "";
					for (PoiType poiType2 : subtypes)
					{
						text = text.concat(prefix + poiType2.getCategoryName(level+1));
						prefix = ", ";
					}
					subnames.setText(StringHelper.trim(text, CONF_LENGTH_CATEGORYSUBNAMESTEXT));
					if(text.length()==0)
					{
						subnames.setVisibility(View.GONE);
					}
					else
					{
						subnames.setVisibility(View.VISIBLE);
					}

					
				} catch (ElbedorException e) {
					subnames.setText("");
					Logger.e("ListPoiFragment.PoiTypeAdapter.getView", e);
				}
			} else {
				subnames.setText("");
			}

			ImageView image = (ImageView) convertView.findViewById(R.id.listitem_poitype_image);
			int imageId = type.getDrawableResource(getActivity(), getNextLevel());
			image.setImageResource(imageId);
					

			return convertView;
		}
		
	}
	
	private class OnPoiClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Logger.v("OnPoiClickListener.onClick", "clicked item id:"+id);
			
			// Header rows report an id of -1 and are ignored.
			if(id>=0) {
			
				SortedPoi poi = pois.get(position);
				
				Class clazz = CityMaps2GoActivity.class;
				Intent intent = new Intent();
				
				if(poi.poi==null) {
					Logger.e("OnPoiClickListener.onItemClick", "poi.poi was null");
				}
				
				if(poi.poi!=null) {
					intent.putExtra("poiid", poi.poi.getId());
				}
				if(poi.address!=null)
				{
					intent.putExtra("addressid", poi.address.getRowId());
				}
				intent.putExtra("mapId", getMapId());//send mapid to activity/fragment shown as reaction to click
				
				if(MapProvider.getInstance().isTabletMode()) {
					intent.putExtra("keeppoiopen", true);
					clazz = CityMaps2GoActivity.class;
				}
				
				// Wiki rows open the local wiki page when the map has a localized local wiki and
				// the POI has a body. Otherwise they open the POI view. Either way this path
				// returns without starting the focus intent.
				if(poi.wikipediaEntry!=null) {
					long poiid = 0;
					if(poi.poi!=null) {
						poiid = poi.poi.getId();
					}
					
					try {
						com.elbedor.android.lib.maps.Map dm = MapProvider.getInstance().getDownloadedMap(getMapId());
						if(MapProvider.getInstance().existsLocalLocalizedWiki(dm)){
							if(poi.poi.hasWikiBody()) {
								CityMaps2GoActivity.startViewWikiActivity(getActivity(), getMapId(), poiid, null, poi.wikipediaEntry.getIUri(getMapId()));
								return;
							}
							Logger.e("OnPoiClickListener.onItemClick", "missing wiki .html file for poi:"+poiid+" of map:"+getMapId());
						}
						CityMaps2GoActivity.startViewPoiActivity(getActivity(), getMapId(), poiid, 0);
						
					} catch (NotAvailableException e) {
						Logger.e("ListPoiFragment.OnPoiClickListener", e);
					}
					return;
				} else {
					// Plain POIs are sent to CityMaps2GoActivity to focus the POI, identified by
					// the poi, address and map ids.
					intent.setAction("com.elbedor.focuspoi");
				}
				
				intent.setClass(getActivity(), clazz);
				
				startActivity(intent);
			}
		}
		
	}
	
	private class OnTypeClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Logger.v("OnTypeClickListener.onClick" , "clicked item id:"+id+", level:"+getCatLevel());
			
			// For a header row, the ListView returns that header's tag, so the branches below
			// dispatch on the tag's type or value.
			Object item = listView.getItemAtPosition(position);
			
			if(item instanceof SortedPoi) { // should be WikiEntry
				SortedPoi wikiEntry = (SortedPoi) item;
				Class clazz = CityMaps2GoActivity.class;
				Intent intent = new Intent();
				
				intent.putExtra("mapId", getMapId());//send mapID to activity/fragment shown as reaction to click

				if(MapProvider.getInstance().isTabletMode()) {
					intent.putExtra("keeppoiopen", true);
					clazz = CityMaps2GoActivity.class;
				}

				// A wiki entry opens ViewWikiActivity on phones. On tablets it opens in
				// CityMaps2GoActivity with flags to keep the other panes open.
				if(wikiEntry.wikipediaEntry!=null) {
					intent.putExtra("wikientry_uri", wikiEntry.wikipediaEntry.getIUri(getMapId()));
					
					if(wikiEntry.poi!=null) {
						intent.putExtra("poiid", wikiEntry.poi.getId());
					}
					
					if(MapProvider.getInstance().isTabletMode()) {
						intent.putExtra("keepallopen", true);
					} else {
						clazz = ViewWikiActivity.class;
					}
					intent.setAction("com.elbedor.viewwiki");
				} else {
					intent.setAction("com.elbedor.focuspoi");
				}
				
				intent.setClass(getActivity(), clazz);
				
				startActivity(intent);
			} else if (item instanceof NearbyItem) {
				if(FrameworkHelper.isKnownUserLocation(getActivity())) {
					Logger.d("ListPoiFragment.OnTypeClickListener.onItemClick", "nearby");
					
					// Nearby reopens the list at level -1 with category 0, which loadList fetches
					// by category at level 0.
					startNewListPoiActivity(getPayload(), -1, 0);
				} else {
					NotificationHelper.showError(R.string.cannot_show_nearby_location_not_known, getActivity());
				}
			} else if (item instanceof TopPlacesItem) {
				startNewListPoiActivity(getPayload(), 0, CAT_TOPPLACES);
			} else if(DATA_SHOWALL.equals(item)) {
				startNewListPoiActivity(getPayload(), getCatLevel(), getCategory(), true);
			} else if (item instanceof WikiPlusItem) {
				Logger.d("ListPoiFragment.onTypeClick", "WikiPlusItem");
				
				startNewListPoiActivity(getPayload(), -1, CAT_WIKIPLUS);
			} else {
			
				// Any other row is a category: its id is a PoiType id, and the list reopens at the
				// next level with that type's category for it. At level 3 the next level wraps to
				// 0, and nothing opens.
				int nextLevel = getNextLevel();
				if(nextLevel!=0) {

					PoiType poiType = PoiProvider.getInstance().getPoiType((int) id);
					int category = poiType.getCategoryId(getNextLevel()); //catId for nextlevel
					
					startNewListPoiActivity(getPayload(), nextLevel, category);
				} else {
					Logger.e("OnTypeClickListern.onItemClick", "type clicked, although level is 0");
				}
			}
			
		}
		
	}
	
}
