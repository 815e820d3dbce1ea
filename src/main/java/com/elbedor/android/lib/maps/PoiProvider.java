package com.elbedor.android.lib.maps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.elbedor.android.lib.DB;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ReflectionHelper;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.activities.ListBookmarksFragment.BookmarkAndPin;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.db.LocalDataContract;
import com.elbedor.android.lib.db.LocalDataProvider;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.ui.activities.InGuideSearchActivity;
import com.elbedor.android.util.renderer.Language;
import com.elbedor.algolia.model.MapObjectCategoriesIndexable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.core.GeoCoordinate;

/**
 * The POIs of the downloaded maps: read from each map's POI database (mm_object, with the booking
 * data of its addon database, ULM_ADDRESSES and wikipedia), typed by the category names database
 * of the user's language, and bookmarked or pinned in the local data.
 */
public class PoiProvider {

	public enum BookmarkedOrPinned {
		BOOKMARKED, PINNED
	}

	/** How a list of POIs is ordered (see PoiComparator). */
	public enum SortBy {
		NAME, DISTANCE, RELEVANCE
	}

	/** How far from a tap, in dp, a POI still counts as tapped. */
	private static final int CONF_DP_TAP_TOLERANCE = 24;
	/** At most this many POIs, the nearest to the center, are shown for a category or search. */
	private static final int CONF_MAX_POI_LOCATIONS = 500;

	/**
	 * toPoi reads these columns by name, so every query it reads must select POI_COLUMNS and join
	 * the addon database as a.
	 */
	private static final String POI_COLUMNS = "m.MM_OBJECT_ID, m.OBJ_TYPE, m.OBJECT_NAME, m.OBJECT_NAME_EN, m.OBJECT_NAME_DE, "
			+ "m.OBJECT_NAME_FR, m.OBJECT_NAME_ES, m.OBJECT_NAME_IT, m.LATITUDE, m.LONGITUDE, m.BOUNDARY_ID, m.ADDRSTREET, "
			+ "m.ADDRHOUSENO, m.OPENING_HOURS, m.WEBSITE, m.PHONE, a.MM_OBJECT_ID ADDON_ID, a.PRICE_MIN, a.PRICE_MAX, a.RATING, "
			+ "a.URL, a.IMAGE, a.CURRENCY, a.REVIEWS_NUMBER, a.REVIEWS_SCORE ";
	/**
	 * A LEFT JOIN, so POIs without an addon row still come back, with every a. column null.
	 */
	private static final String FROM_POI = "FROM mm_object m LEFT JOIN addondb.mm_object a ON (a.MM_OBJECT_ID = m.MM_OBJECT_ID) ";
	private static final String SELECT_POI = "SELECT " + POI_COLUMNS + FROM_POI;
	/** A POI with the id of its Wikipedia article (WIKI_ID, null for none), for the lists. */
	private static final String SELECT_LISTED_POI = "SELECT " + POI_COLUMNS + ", w.elbedor_id WIKI_ID " + FROM_POI
			+ "LEFT JOIN wikipedia w ON (w.elbedor_id = m.MM_OBJECT_ID) ";
	/** A street with one of its house numbers, for the address search. */
	private static final String SELECT_ADDRESS = "SELECT " + POI_COLUMNS + ", ad.ROWID ADDRESS_ID, ad.ADDRHOUSENO ADDRESS_NO, "
			+ "ad.LATITUDE ADDRESS_LATITUDE, ad.LONGITUDE ADDRESS_LONGITUDE " + FROM_POI
			+ "JOIN ULM_ADDRESSES ad ON (ad.MM_OBJECT_ID = m.MM_OBJECT_ID) ";
	/** How many results a page of a search (the first: the search suggestions) holds. */
	private static final int CONF_SEARCH_PAGE_SIZE = 50;
	/** How many of the best Wikipedia articles head the top level of a single-map guide. */
	private static final int CONF_MAX_GUIDE_HEADER_POIS = 3;
	/** The lowest article score that heads a guide (WikipediaEntry.hasHighScore). */
	private static final double CONF_MIN_GUIDE_HEADER_SCORE = 2.0;

	private static PoiProvider singleton = null;

	private final Context context;
	private HashMap<Integer, PoiType> poiTypes;
	/** How many results of each search (best match or nearby, and query) the pages so far held. */
	private final java.util.Map<String, Integer> searchPages = new ConcurrentHashMap<String, Integer>();

	private PoiProvider(Context context) {
		this.context = context;
	}

	public static synchronized PoiProvider getInstance(Context context) {
		if (singleton == null) {
			// Keeps the application context, so the process-wide singleton never holds on to an
			// activity.
			singleton = new PoiProvider(context.getApplicationContext());
		}
		return singleton;
	}

	/** Metres between two points. */
	public static double getDistance(com.elbedor.android.lib.poi.GeoPoint from, com.elbedor.android.lib.poi.GeoPoint to) {
		return from.distanceToMeters(to);
	}

	/**
	 * Throws until getInstance(Context) has run once.
	 */
	public static PoiProvider getInstance() {
		if (singleton == null) {
			throw new RuntimeException("not yet initialized");
		}
		return singleton;
	}

	public void attachAddonDatabase(SQLiteDatabase db, Map map) throws NotAvailableException {
		try {
			// FROM_POI joins addondb.mm_object, so any query built on it needs this schema
			// attached under exactly this name.
			db.execSQL("ATTACH DATABASE ? AS addondb", new Object[] { MapProvider.getInstance().getDownlaodedMapAddonPath(map) });
		} catch (SQLException e) {
			throw new NotAvailableException(e);
		}
	}

	public void detachAddonDatabase(SQLiteDatabase db, Map map) {
		Logger.v("PoiProvider.detachAddonDatabase", "map:" + map.getId());
		db.execSQL("DETACH DATABASE addondb");
	}

	/** The map's POI database, with its addon database attached. */
	private SQLiteDatabase openMapDb(int mapId) throws NotAvailableException {
		Map map = MapProvider.getInstance().getDownloadedMap(mapId);
		SQLiteDatabase db = MapProvider.getInstance().getDownloadedMapDb(map, false);
		try {
			// If the attach fails, the database is closed before rethrowing, so it is not left
			// open.
			attachAddonDatabase(db, map);
		} catch (NotAvailableException e) {
			db.close();
			throw e;
		}
		return db;
	}

	public Poi getPoi(int mapId, long poiId) throws NotAvailableException {
		SQLiteDatabase db = openMapDb(mapId);
		try {
			Cursor c = db.rawQuery(SELECT_POI + "WHERE m.MM_OBJECT_ID = ?", new String[] { Long.toString(poiId) });
			try {
				if (!c.moveToFirst()) {
					throw new NotAvailableException("poi " + poiId + " not found in map " + mapId);
				}
				return toPoi(mapId, c);
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw new NotAvailableException(e);
		} finally {
			db.close();
		}
	}

	private static Poi toPoi(int mapId, Cursor c) {
		AddonEntry addon = null;
		// A null ADDON_ID means no addon row matched; then the POI carries no AddonEntry at all.
		if (!c.isNull(c.getColumnIndexOrThrow("ADDON_ID"))) {
			addon = new AddonEntry(getFloat(c, "PRICE_MIN"), getFloat(c, "PRICE_MAX"), getFloat(c, "RATING"), DB.s(c, "URL", null),
					DB.s(c, "IMAGE", null), DB.s(c, "CURRENCY", null), getFloat(c, "REVIEWS_NUMBER"), getFloat(c, "REVIEWS_SCORE"));
		}
		return new Poi(mapId, DB.l(c, "MM_OBJECT_ID", null), DB.i(c, "OBJ_TYPE", null), c.getString(c.getColumnIndexOrThrow("OBJECT_NAME")),
				DB.s(c, "OBJECT_NAME_EN", null), DB.s(c, "OBJECT_NAME_DE", null), DB.s(c, "OBJECT_NAME_FR", null),
				DB.s(c, "OBJECT_NAME_ES", null), DB.s(c, "OBJECT_NAME_IT", null), DB.getD(c, "LATITUDE", null),
				DB.getD(c, "LONGITUDE", null), DB.i(c, "BOUNDARY_ID", null), DB.s(c, "ADDRSTREET", null), DB.s(c, "ADDRHOUSENO", null),
				DB.s(c, "OPENING_HOURS", null), DB.s(c, "WEBSITE", null), DB.s(c, "PHONE", null), addon);
	}

	private static Float getFloat(Cursor c, String col) {
		int idx = c.getColumnIndexOrThrow(col);
		// Cursor.getFloat gives 0 for NULL, so the null check is what keeps an absent price or
		// rating apart from a real 0.
		return c.isNull(idx) ? null : c.getFloat(idx);
	}

	/** A house number of the POI (a street), labelled in the order of the map's country. */
	public AddressLocation getAddress(int mapId, Poi poi, long addressId) throws NotAvailableException {
		// Only ULM_ADDRESSES is read here, so the addon database is not attached.
		SQLiteDatabase db = MapProvider.getInstance().getDownloadedMapDb(MapProvider.getInstance().getDownloadedMap(mapId), false);
		try {
			// Matching MM_OBJECT_ID as well means an address id of another street is not found.
			Cursor c = db.rawQuery("SELECT ROWID, ADDRHOUSENO, LATITUDE, LONGITUDE FROM ULM_ADDRESSES WHERE ROWID = ? AND MM_OBJECT_ID = ?",
					new String[] { Long.toString(addressId), Long.toString(poi.getId()) });
			try {
				if (!c.moveToFirst()) {
					throw new NotAvailableException("address " + addressId + " of poi " + poi.getId() + " not found");
				}
				AddressLocation address = new AddressLocation(c.getLong(0), c.getString(1), c.getDouble(2), c.getDouble(3));
				MapProvider.getInstance().getAddressFormatForMapId(mapId).createLabel(address, poi);
				return address;
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw new NotAvailableException(e);
		} finally {
			db.close();
		}
	}

	/** The Wikipedia article with the POI's id; db is the map's open POI database, or null to open it. */
	public WikipediaEntry getWikipediaEntry(int mapId, long id, SQLiteDatabase db) throws NotAvailableException {
		// A database passed in stays open here (see finally); only one opened here is closed.
		SQLiteDatabase mapDb = db != null ? db : MapProvider.getInstance().getDownloadedMapDb(MapProvider.getInstance().getDownloadedMap(mapId), false);
		try {
			Cursor c = mapDb.rawQuery("SELECT * FROM wikipedia WHERE elbedor_id = ?", new String[] { Long.toString(id) });
			try {
				if (!c.moveToFirst()) {
					throw new NotAvailableException("no wikipedia entry " + id + " in map " + mapId);
				}
				HashMap<String, Integer> index = new HashMap<String, Integer>();
				return new WikipediaEntry(id, DB.s(c, "title_en", index), DB.s(c, "title_de", index), DB.s(c, "title_fr", index),
						DB.s(c, "title_es", index), DB.s(c, "title_it", index), DB.s(c, "abstract_en", index),
						DB.s(c, "abstract_de", index), DB.s(c, "abstract_fr", index), DB.s(c, "abstract_es", index),
						DB.s(c, "abstract_it", index), DB.s(c, "uri_en", index), DB.s(c, "uri_de", index), DB.s(c, "uri_fr", index),
						DB.s(c, "uri_es", index), DB.s(c, "uri_it", index), DB.getD(c, "score", index));
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw new NotAvailableException(e);
		} finally {
			if (db == null) {
				mapDb.close();
			}
		}
	}

	/**
	 * The named POI nearest to a tap on the map, if one lies within the tap tolerance; null if
	 * none does or no downloaded map lies there.
	 */
	public Poi getNearbyPoi(GeoPoint point, MapView mapView) throws NotAvailableException {
		int mapId = MapProvider.getInstance().getMapIdAt(point.getLatitude(), point.getLongitude());
		if (mapId < 0) {
			return null;
		}
		// The tolerance in pixels, e.g. 24 dp at density 2.0 gives 48 px.
		int tolerance = (int) (CONF_DP_TAP_TOLERANCE * context.getResources().getDisplayMetrics().density);
		Projection projection = mapView.getProjection();
		// Projecting two screen points turns the pixel tolerance into degrees at the current zoom;
		// abs is needed because latitude falls as y grows.
		GeoPoint corner = projection.fromPixels(0, 0);
		GeoPoint other = projection.fromPixels(tolerance, tolerance);
		double dLat = Math.abs(corner.getLatitude() - other.getLatitude());
		double dLon = Math.abs(other.getLongitude() - corner.getLongitude());

		SQLiteDatabase db = openMapDb(mapId);
		try {
			// The box only narrows the rows; the nearest within it is then found by spherical
			// distance. Unnamed POIs are never tapped.
			Cursor c = db.rawQuery(SELECT_POI + "WHERE m.OBJECT_NAME <> '' AND m.LATITUDE BETWEEN ? AND ? AND m.LONGITUDE BETWEEN ? AND ?",
					new String[] { Double.toString(point.getLatitude() - dLat), Double.toString(point.getLatitude() + dLat),
							Double.toString(point.getLongitude() - dLon), Double.toString(point.getLongitude() + dLon) });
			Poi nearest = null;
			double nearestDistance = Double.MAX_VALUE;
			try {
				while (c.moveToNext()) {
					Poi poi = toPoi(mapId, c);
					// sphericalDistance takes longitude before latitude, in microdegrees; swapping
					// the pairs gives wrong distances.
					double distance = GeoCoordinate.sphericalDistance(point.getLongitudeE6(), point.getLatitudeE6(),
							poi.getPoint().getLongitudeE6(), poi.getPoint().getLatitudeE6());
					// Strict <, so on equal distances the first row read wins.
					if (distance < nearestDistance) {
						nearest = poi;
						nearestDistance = distance;
					}
				}
			} finally {
				c.close();
			}
			return nearest;
		} catch (SQLException e) {
			throw new NotAvailableException(e);
		} finally {
			db.close();
		}
	}

	/**
	 * Where the POIs of a category (at a level: 0 all, 1 and 2 the category levels, 3 one type) or
	 * of a search lie on a map, the nearest to the center first. POIs closer together than the
	 * accuracy (in degrees) form one group; an accuracy of 0 keeps every POI apart.
	 */
	public List<PoiLocation> getPoiLocations(Map map, int cat, int level, GeoPoint center, String query, double accuracy)
			throws NotAvailableException {
		StringBuilder where = new StringBuilder("WHERE m.OBJECT_NAME <> ''");
		List<String> args = new ArrayList<String>();
		// A query takes precedence over the category; level 0 or less with no query keeps every
		// named POI.
		if (query != null) {
			where.append(" AND m.SEARCHTEXTNORM LIKE ?");
			args.add("%" + StringHelper.normalizeSearchTerm(query) + "%");
		} else if (level > 0) {
			appendCategoryFilter(where, cat, level);
		}
		// The LIMIT comes after this ordering, so the 500 POIs kept are the nearest to the center.
		appendOrderByDistance(where, args, center);
		where.append(" LIMIT ").append(CONF_MAX_POI_LOCATIONS);

		List<Poi> pois = new ArrayList<Poi>();
		SQLiteDatabase db = openMapDb(map.getId());
		try {
			Cursor c = db.rawQuery(SELECT_POI + where, args.toArray(new String[args.size()]));
			try {
				while (c.moveToNext()) {
					pois.add(toPoi(map.getId(), c));
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw new NotAvailableException(e);
		} finally {
			db.close();
		}

		List<PoiLocation> locations = new ArrayList<PoiLocation>();
		// Greedy grouping in distance order: each POI not yet grouped heads a group and takes in
		// every later ungrouped POI within the accuracy in both latitude and longitude (a square,
		// not a circle). The group is shown at its head, the POI nearest to the center. With n up
		// to 500 this is at most about 125,000 comparisons.
		boolean[] grouped = new boolean[pois.size()];
		for (int i = 0; i < pois.size(); i++) {
			if (grouped[i]) {
				continue;
			}
			Poi poi = pois.get(i);
			int count = 1;
			for (int j = i + 1; j < pois.size(); j++) {
				Poi other = pois.get(j);
				// Strict <, so an accuracy of 0 never groups two POIs, even at the same place.
				if (!grouped[j] && Math.abs(other.getLatitude() - poi.getLatitude()) < accuracy
						&& Math.abs(other.getLongitude() - poi.getLongitude()) < accuracy) {
					grouped[j] = true;
					count++;
				}
			}
			locations.add(new PoiLocation(poi.getId(), poi.getLatitude(), poi.getLongitude(), count, poi.getINameTrimmed(), null));
		}
		return locations;
	}

	/** Narrows a WHERE clause on mm_object m to the types of a category at a level (1 to 3). */
	private void appendCategoryFilter(StringBuilder where, int cat, int level) {
		where.append(" AND m.OBJ_TYPE IN (");
		String separator = "";
		for (PoiType type : getPoiTypes().values()) {
			if (isOfCategory(type, cat, level)) {
				where.append(separator).append(type.getObj_type_id());
				separator = ",";
			}
		}
		where.append(separator.length() == 0 ? "-1)" : ")");
	}

	/** Orders a query on mm_object m by the distance from a point, the nearest first. */
	private static void appendOrderByDistance(StringBuilder sql, List<String> args, GeoPoint origin) {
		// Squared difference in degrees, with no correction for latitude: good enough to order
		// nearby rows, not a distance. The four arguments fill the four placeholders in order.
		sql.append(" ORDER BY (m.LATITUDE - ?) * (m.LATITUDE - ?) + (m.LONGITUDE - ?) * (m.LONGITUDE - ?)");
		String lat = Double.toString(origin.getLatitude());
		String lon = Double.toString(origin.getLongitude());
		args.add(lat);
		args.add(lat);
		args.add(lon);
		args.add(lon);
	}

	/**
	 * The POIs of a category for the list: level 1 and 2 the category levels, 3 one type, 0 (or
	 * less) the whole map; wikiOnly keeps the POIs with a Wikipedia article. The nearest to the
	 * origin come first; limit is the most to return, 0 for all. Each POI carries its article.
	 */
	public List<SortedPoi> getPois(int mapId, int cat, int level, GeoPoint origin, boolean wikiOnly, int limit) throws NotAvailableException {
		StringBuilder sql = new StringBuilder(SELECT_LISTED_POI).append("WHERE m.OBJECT_NAME <> ''");
		List<String> args = new ArrayList<String>();
		if (level > 0) {
			appendCategoryFilter(sql, cat, level);
		}
		if (wikiOnly) {
			sql.append(" AND w.elbedor_id IS NOT NULL");
		}
		appendOrder(sql, args, origin, limit);
		return querySortedPois(mapId, sql.toString(), args);
	}

	/**
	 * The POIs whose name holds the query (wikiOnly: those with a Wikipedia article), the nearest
	 * to the origin first. A query that reads as a street and house number in the way of the map's
	 * country (e.g. "Wollzeile 5") also finds that house number of the streets of that name.
	 */
	public List<SortedPoi> getPois(int mapId, GeoPoint origin, String query, boolean wikiOnly) throws NotAvailableException {
		return search(mapId, origin, query, wikiOnly, 0);
	}

	/** The first page of the search for a query (as getPois, without the articles only), by name. */
	public List<SortedPoi> processSearchRequest(String query, int mapId) throws NotAvailableException {
		return search(mapId, null, query, false, CONF_SEARCH_PAGE_SIZE);
	}

	/**
	 * A page of the search for a query (as getPois, without the articles only; the name of a
	 * first-level category finds that category's POIs): by name without a center, the nearest to
	 * the center first with one, each then with its distance. The next page follows the last one
	 * of the same query and kind.
	 */
	public List<SortedPoi> processSearchRequest(String query, int mapId, com.elbedor.android.lib.poi.GeoPoint center,
			InGuideSearchActivity.Pagination pagination) throws NotAvailableException {
		GeoPoint origin = center != null ? new GeoPoint(center.getLatitude(), center.getLongitude()) : null;
		String key = (center == null ? "best:" : "nearby:") + query;
		// Only NextPage resumes; any other pagination starts again at offset 0.
		Integer paged = pagination == InGuideSearchActivity.Pagination.NextPage ? searchPages.get(key) : null;
		int offset = paged != null ? paged : 0;
		// The query always reads from the first row, so the limit covers the earlier pages too,
		// which subList then drops. E.g. after two pages the stored offset is 100, limit 150, and
		// rows 100 to 149 are returned. AllResults (limit 0) reads every row.
		int limit = pagination == InGuideSearchActivity.Pagination.AllResults ? 0 : offset + CONF_SEARCH_PAGE_SIZE;
		PoiType category = null;
		// No break: if several first-level categories carry the query's name (ignoring case and
		// surrounding blanks), the last one wins.
		for (PoiType type : getPoitypeCacheFirstLevel()) {
			if (type.getName() != null && type.getName().equalsIgnoreCase(query.trim())) {
				category = type;
			}
		}
		List<SortedPoi> all = category != null ? getPois(mapId, category.getCat1_id(), 1, origin, false, limit)
				: search(mapId, origin, query, false, limit);
		// Math.min gives an empty page once the offset passes the end; the copy keeps the page
		// apart from the list subList views.
		List<SortedPoi> page = new ArrayList<SortedPoi>(all.subList(Math.min(offset, all.size()), all.size()));
		// Stored for every page, so a NextPage after it goes on from here. A short page leaves the
		// offset at the total, and later NextPages come back empty.
		searchPages.put(key, offset + page.size());
		if (origin != null) {
			updateDistance(page, origin);
		}
		return page;
	}

	/** Forgets the pages of the searches of that kind (best match or nearby) for other queries. */
	public void cleanResultMemoryExcept(String query, boolean bestMatch) {
		String prefix = bestMatch ? "best:" : "nearby:";
		// ConcurrentHashMap allows removing while iterating its key set; there is no
		// ConcurrentModificationException.
		for (String key : searchPages.keySet()) {
			if (key.startsWith(prefix) && !key.equals(prefix + query)) {
				searchPages.remove(key);
			}
		}
	}

	/**
	 * The users' recommendations of the POIs came from the old hub, whose model (hub.model) is
	 * not part of the build; the POIs keep none.
	 */
	public void loadRecommendationsForSortedPois(List<SortedPoi> pois) {
	}

	/** The listed first-level categories of the category names, in their sort order. */
	public List<PoiType> getPoitypeCacheFirstLevel() {
		TreeMap<Integer, PoiType> categories = new TreeMap<Integer, PoiType>();
		for (PoiType type : getPoiTypes().values()) {
			if (type.isListable()) {
				MapObjectCategoriesIndexable category = new MapObjectCategoriesIndexable();
				category.tagID = Integer.toString(type.getCat1_id());
				category.categoryName = type.getCat1();
				// The key orders by sort order, then id, e.g. sort order 3 and id 42 give 300042.
				// Types of one first-level category share a key, so each category appears once.
				// This holds while cat1 ids stay below 100000.
				categories.put(type.getCat1_sort_order() * 100000 + type.getCat1_id(), new PoiType(category));
			}
		}
		return new ArrayList<PoiType>(categories.values());
	}

	/** The search of getPois: by distance from the origin, by name without one; limit 0 for all. */
	private List<SortedPoi> search(int mapId, GeoPoint origin, String query, boolean wikiOnly, int limit) throws NotAvailableException {
		Logger.d("PoiProvider.search", "map:" + mapId + ", query:" + query + ", wiki:" + wikiOnly);
		List<SortedPoi> result = new ArrayList<SortedPoi>();
		if (!wikiOnly) {
			// House numbers come first and count against the limit; an articles-only search finds
			// none.
			result.addAll(getAddresses(mapId, origin, query, limit));
		}
		StringBuilder sql = new StringBuilder(SELECT_LISTED_POI).append("WHERE m.OBJECT_NAME <> '' AND m.SEARCHTEXTNORM LIKE ?");
		List<String> args = new ArrayList<String>();
		// query must not be null.
		args.add("%" + StringHelper.normalizeSearchTerm(query.trim()) + "%");
		if (wikiOnly) {
			sql.append(" AND w.elbedor_id IS NOT NULL");
		}
		// Only the room the addresses left, e.g. limit 50 with 12 addresses gives LIMIT 38. With
		// limit 0 this is negative, so no LIMIT is added.
		appendOrder(sql, args, origin, limit - result.size());
		// Skips the name query when the addresses already fill the limit.
		if (limit <= 0 || result.size() < limit) {
			result.addAll(querySortedPois(mapId, sql.toString(), args));
		}
		return result;
	}

	/** Orders by distance from the origin, or by name without one, and takes at most limit rows if limit > 0. */
	private static void appendOrder(StringBuilder sql, List<String> args, GeoPoint origin, int limit) {
		if (origin != null) {
			appendOrderByDistance(sql, args, origin);
		} else {
			sql.append(" ORDER BY m.OBJECT_NAME");
		}
		if (limit > 0) {
			sql.append(" LIMIT ").append(limit);
		}
	}

	/** The house numbers a query names (street and number, in the order of the map's country). */
	private List<SortedPoi> getAddresses(int mapId, GeoPoint origin, String query, int limit) throws NotAvailableException {
		List<SortedPoi> result = new ArrayList<SortedPoi>();
		MapProvider.AddressFormat format = MapProvider.getInstance().getAddressFormatForMapId(mapId);
		Matcher matcher = Pattern.compile(format.addressRegex).matcher(query.trim());
		// The country's pattern must match the whole trimmed query and have at least two groups.
		if (!matcher.matches() || matcher.groupCount() < 2) {
			return result;
		}
		// addressPosition 2 means the street comes first and the number is group 2; any other
		// value means the number comes first.
		String houseNumber = matcher.group(format.addressPosition == 2 ? 2 : 1);
		String street = matcher.group(format.addressPosition == 2 ? 1 : 2);

		// The street matches as a substring of the normalized search text; the house number must
		// match exactly.
		StringBuilder sql = new StringBuilder(SELECT_ADDRESS).append("WHERE m.OBJECT_NAME <> '' AND m.SEARCHTEXTNORM LIKE ? AND ad.ADDRHOUSENO = ?");
		List<String> args = new ArrayList<String>();
		args.add("%" + StringHelper.normalizeSearchTerm(street.trim()) + "%");
		args.add(houseNumber);
		appendOrder(sql, args, origin, limit);
		SQLiteDatabase db = openMapDb(mapId);
		try {
			Cursor c = db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
			try {
				while (c.moveToNext()) {
					Poi poi = toPoi(mapId, c);
					AddressLocation address = new AddressLocation(DB.l(c, "ADDRESS_ID", null), DB.s(c, "ADDRESS_NO", null),
							DB.getD(c, "ADDRESS_LATITUDE", null), DB.getD(c, "ADDRESS_LONGITUDE", null));
					format.createLabel(address, poi);
					result.add(new SortedPoi(poi, null, address));
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw new NotAvailableException(e);
		} finally {
			db.close();
		}
		return result;
	}

	/** Runs a SELECT_LISTED_POI query: each POI with its Wikipedia article, if it has one. */
	private List<SortedPoi> querySortedPois(int mapId, String sql, List<String> args) throws NotAvailableException {
		List<SortedPoi> result = new ArrayList<SortedPoi>();
		SQLiteDatabase db = openMapDb(mapId);
		try {
			Cursor c = db.rawQuery(sql, args.toArray(new String[args.size()]));
			try {
				// Throws unless the query selects WIKI_ID, i.e. comes from SELECT_LISTED_POI.
				int wikiIdIndex = c.getColumnIndexOrThrow("WIKI_ID");
				while (c.moveToNext()) {
					Poi poi = toPoi(mapId, c);
					WikipediaEntry wikipediaEntry = null;
					if (!c.isNull(wikiIdIndex)) {
						// Reuses the open database, so it is not reopened for every row and
						// getWikipediaEntry leaves it open.
						wikipediaEntry = getWikipediaEntry(mapId, poi.getId(), db);
					}
					result.add(new SortedPoi(poi, wikipediaEntry, null));
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw new NotAvailableException(e);
		} finally {
			db.close();
		}
		return result;
	}

	/**
	 * The best Wikipedia articles of a map (the highest scores, at least a high one), with their
	 * POIs, to head the top level of a single-map guide.
	 */
	public List<SortedPoi> getGuideHeaderPois(int mapId) throws NotAvailableException {
		List<String> args = new ArrayList<String>();
		args.add(Double.toString(CONF_MIN_GUIDE_HEADER_SCORE));
		// The condition on w.score drops POIs without an article, though the join is a LEFT JOIN.
		String sql = SELECT_LISTED_POI + "WHERE m.OBJECT_NAME <> '' AND w.score >= ? ORDER BY w.score DESC LIMIT " + CONF_MAX_GUIDE_HEADER_POIS;
		return querySortedPois(mapId, sql, args);
	}

	/** Sets the distance in metres of each entry (of its house number, else of its POI) from a point. */
	public void updateDistance(List<SortedPoi> pois, GeoPoint origin) {
		for (SortedPoi poi : pois) {
			// A house number's point takes precedence over its street's; an entry with neither
			// gets no distance.
			GeoPoint point = poi.address != null ? poi.address.getPoint() : (poi.poi != null ? poi.poi.getPoint() : null);
			if (point == null) {
				poi.unsetDistance();
			} else {
				poi.setDistance(GeoCoordinate.sphericalDistance(origin.getLongitudeE6(), origin.getLatitudeE6(), point.getLongitudeE6(),
						point.getLatitudeE6()));
			}
		}
	}

	public void sort(List<SortedPoi> pois, SortBy by) {
		Collections.sort(pois, new PoiComparator(by));
	}

	/**
	 * The house numbers of a search index entry: its addresses are a JSON array of [house number,
	 * latitude, longitude] arrays.
	 */
	public ArrayList<Pair<String, com.elbedor.android.lib.poi.GeoPoint>> getHouseNumbers(String addresses) {
		ArrayList<Pair<String, com.elbedor.android.lib.poi.GeoPoint>> houseNumbers = new ArrayList<Pair<String, com.elbedor.android.lib.poi.GeoPoint>>();
		try {
			// On malformed JSON, the error is logged and the house numbers read before it are
			// returned.
			JSONArray array = new JSONArray(addresses);
			for (int i = 0; i < array.length(); i++) {
				JSONArray address = array.getJSONArray(i);
				houseNumbers.add(new Pair<String, com.elbedor.android.lib.poi.GeoPoint>(address.getString(0),
						new com.elbedor.android.lib.poi.GeoPoint(address.getDouble(1), address.getDouble(2))));
			}
		} catch (JSONException e) {
			Logger.e("PoiProvider.getHouseNumbers", e);
		}
		return houseNumbers;
	}

	private static boolean isOfCategory(PoiType type, int cat, int level) {
		switch (level) {
		case 1:
			return type.getCat1_id() == cat;
		case 2:
			return type.getCat2_id() == cat;
		// Level 3 and any other level match the type id itself.
		default:
			return type.getObj_type_id() == cat;
		}
	}

	/** The type of a POI, named in the user's language; null for a type the category names don't know. */
	public PoiType getPoiType(int typeId) {
		return getPoiTypes().get(typeId);
	}

	/**
	 * A type of a category at a level (1 and 2 the category levels, 3 one type): the type with the
	 * category's own id if it is one of them (then the category has no levels below), else the
	 * first; null for the whole map (level 0) or a category without types.
	 */
	public PoiType getPoiType(int cat, int level) {
		if (level <= 0) {
			return null;
		}
		HashMap<Integer, PoiType> types = getPoiTypes();
		// Types are keyed by obj_type_id, so this looks for a type whose id equals the category
		// id.
		PoiType own = types.get(cat);
		if (own != null && isOfCategory(own, cat, level)) {
			return own;
		}
		// Copied into a TreeMap for ascending id order, so "the first" is the lowest type id
		// rather than a HashMap order.
		for (PoiType type : new TreeMap<Integer, PoiType>(types).values()) {
			if (isOfCategory(type, cat, level)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * The categories one level below a category (level 0: the first-level categories of the map),
	 * that have POIs on the map and are listed: one type of each (getCategoryId and
	 * getCategoryName of level + 1 name the category), in their sort order.
	 */
	public List<PoiType> getPoiTypes(int mapId, int cat, final int level) throws NotAvailableException {
		List<PoiType> result = new ArrayList<PoiType>();
		// Level 3 is a single type, with nothing below it.
		if (level >= 3) {
			return result;
		}
		Set<Integer> typesOnMap = new HashSet<Integer>();
		SQLiteDatabase db = MapProvider.getInstance().getDownloadedMapDb(MapProvider.getInstance().getDownloadedMap(mapId), false);
		try {
			// Only named POIs count, as in the lists, so a category whose POIs are all unnamed is
			// not offered.
			Cursor c = db.rawQuery("SELECT DISTINCT OBJ_TYPE FROM mm_object WHERE OBJECT_NAME <> ''", null);
			try {
				while (c.moveToNext()) {
					typesOnMap.add(c.getInt(0));
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw new NotAvailableException(e);
		} finally {
			db.close();
		}

		final int subLevel = level + 1;
		HashMap<Integer, PoiType> subCategories = new HashMap<Integer, PoiType>();
		// In ascending id order, the type kept for each subcategory is its lowest-id type;
		// containsKey keeps the first one.
		for (PoiType type : new TreeMap<Integer, PoiType>(getPoiTypes()).values()) {
			if (typesOnMap.contains(type.getObj_type_id()) && type.isListable() && (level <= 0 || isOfCategory(type, cat, level))
					&& !subCategories.containsKey(type.getCategoryId(subLevel))) {
				subCategories.put(type.getCategoryId(subLevel), type);
			}
		}
		result.addAll(subCategories.values());
		Collections.sort(result, new Comparator<PoiType>() {
			@Override
			public int compare(PoiType lhs, PoiType rhs) {
				int order = getSortOrder(lhs, subLevel) - getSortOrder(rhs, subLevel);
				if (order == 0) {
					// String.valueOf turns a null name into "null", so the comparison cannot
					// throw.
					order = String.valueOf(lhs.getCategoryName(subLevel)).compareTo(String.valueOf(rhs.getCategoryName(subLevel)));
				}
				return order;
			}
		});
		return result;
	}

	private static int getSortOrder(PoiType type, int level) {
		switch (level) {
		case 1:
			return type.getCat1_sort_order();
		case 2:
			return type.getCat2_sort_order();
		default:
			return type.getSort_order();
		}
	}

	/**
	 * Built once per process, in the language current at that time; nothing here resets poiTypes.
	 */
	private synchronized HashMap<Integer, PoiType> getPoiTypes() {
		if (poiTypes == null) {
			// a type without an image of its own takes that of type 0, so type 0 is read first
			// and each type is there for the ones read after it
			HashMap<Integer, PoiType> types = new HashMap<Integer, PoiType>();
			// Published before it is filled, so if reading fails, the types read so far stay
			// cached.
			poiTypes = types;
			com.elbedor.android.lib.common.Language lang = DeviceHelper.getCurrentLanguage();
			// Maps one Language enum to the other by constant name; a name the renderer's enum
			// lacks makes valueOf throw.
			SQLiteDatabase db = MapProvider.getInstance().getCategoryNamesDb(Language.valueOf(lang.name()));
			try {
				Cursor c = db.rawQuery("SELECT * FROM ulm_obj_type ORDER BY obj_type_id", null);
				HashMap<String, Integer> index = new HashMap<String, Integer>();
				while (c.moveToNext()) {
					int id = DB.i(c, "obj_type_id", index);
					types.put(id, new PoiType(lang, id, DB.i(c, "sort_order", index), DB.i(c, "do_not_show_in_list", index),
							DB.i(c, "force_own_category", index), DB.i(c, "cat1_id", index), DB.i(c, "cat1_sort_order", index),
							DB.s(c, "cat1", index), DB.s(c, "cat1_plural", index), DB.i(c, "cat1_do_not_show_in_list", index),
							DB.i(c, "cat1_force_own_category", index), DB.i(c, "cat2_id", index), DB.i(c, "cat2_sort_order", index),
							DB.s(c, "cat2", index), DB.s(c, "cat2_plural", index), DB.i(c, "cat2_do_not_show_in_list", index),
							DB.i(c, "cat2_force_own_category", index), DB.s(c, "cat3", index), DB.s(c, "cat3_plural", index)));
				}
				c.close();
			} finally {
				db.close();
			}
		}
		return poiTypes;
	}

	/** The icon of a first-level category, the empty one where there is none. */
	public int getCategoryImage(int cat1Id) {
		return ReflectionHelper.getDrawable("mapcat_" + cat1Id);
	}

	public boolean isBookmarkedOrPinned(long poiId, long addressId, Context context, BookmarkedOrPinned which) {
		String column = which == BookmarkedOrPinned.BOOKMARKED ? LocalDataContract.StoredEntry.STOREDENTRY_BOOKMARKED
				: LocalDataContract.StoredEntry.STOREDENTRY_PINNED;
		Cursor c = context.getContentResolver().query(LocalDataProvider.buildStoredEntryUri(poiId, addressId), new String[] { column },
				null, null, null);
		try {
			// No stored row counts as false; only the stored value 1 counts as set.
			return c.moveToFirst() && c.getInt(0) == 1;
		} finally {
			c.close();
		}
	}

	/**
	 * Stores whether a POI (or a Wikipedia article, which has no POI) is bookmarked and pinned,
	 * at the place given.
	 */
	public void storeBookmark(Context context, long elbedorId, boolean bookmarked, boolean pinned, boolean wikiEntry, double latitude,
			double longitude, int mapId, long addressId) {
		Logger.d("PoiProvider.storeBookmark", "id:" + elbedorId + ", bookmarked:" + bookmarked + ", pinned:" + pinned + ", wiki:" + wikiEntry);
		ContentValues values = new ContentValues();
		values.put(LocalDataContract.StoredEntry.STOREDENTRY_ELBEDOR_ID, elbedorId);
		values.put(LocalDataContract.StoredEntry.STOREDENTRY_MAPID, mapId);
		// The booleans are stored as 1 and 0, the values isBookmarkedOrPinned compares against.
		values.put(LocalDataContract.StoredEntry.STOREDENTRY_BOOKMARKED, bookmarked);
		values.put(LocalDataContract.StoredEntry.STOREDENTRY_PINNED, pinned);
		values.put(LocalDataContract.StoredEntry.STOREDENTRY_LATITUDE, latitude);
		values.put(LocalDataContract.StoredEntry.STOREDENTRY_LONGITUDE, longitude);
		values.put(LocalDataContract.StoredEntry.STOREDENTRY_ADDRESS_ID, addressId);
		// Addressed by the same id pair that isBookmarkedOrPinned reads.
		context.getContentResolver().update(LocalDataProvider.buildStoredEntryUri(elbedorId, addressId), values, null, null);
	}

	/** Takes the bookmark away from an entry of the bookmarks list; its pin stays. */
	public void storeBookmark(Context context, BookmarkAndPin bookmark) throws NotAvailableException {
		// A user pin only has its bookmark flag cleared; the pin itself stays.
		if (bookmark.isUserPin()) {
			ContentValues values = new ContentValues();
			values.put(LocalDataContract.UserPin.USERPIN_BOOKMARKED, false);
			context.getContentResolver().update(bookmark.getUserPin().getUri(), values, null, null);
		} else {
			GeoPoint point = bookmark.getPoint();
			if (point == null) {
				throw new NotAvailableException("bookmark without a place: " + bookmark);
			}
			// The bookmark is cleared while the current pin state is written back unchanged.
			storeBookmark(context, bookmark.getElbedorId(), false, bookmark.isPinned(), bookmark.isWikiBookmark(), point.getLatitude(),
					point.getLongitude(), bookmark.getMapId(), bookmark.getAddressId());
		}
	}
}
