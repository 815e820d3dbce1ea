/*
 * Defines the content URI scheme, MIME types, SQL column names and cursor projections for
 * continents, countries, states, categories, maps, map shapes, bounding boxes and map-covers-map
 * links. Every URI is built under one authority derived from the application id, and getUriMatcher
 * registers every path pattern with its own integer token, so a URI can be turned into a case for
 * a switch. Most nested classes bundle a table's paths, tokens, lazily cached URI and type
 * strings, URI builders and id parsers, and column lists whose array positions must match their
 * index constants. Name, size and article columns are chosen per UI language, with SQL coalesce
 * falling back to English.
 */
package com.elbedor.android.lib.maps;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;

/**
 * Holder of static members only. The three fields below start null, are filled on first use and
 * are then reused; each is guarded by the AvailableMapsContract class lock that its static
 * synchronized getter takes, so concurrent first calls see one finished value.
 */
public class AvailableMapsContract {
	private static String contentAuthority;
	private static Uri baseContentUri;
	private static UriMatcher uriMatcher;

	
	
	/**
	 * Builds the authority once from the application id plus the fixed suffix ".availablemaps"; an
	 * id of com.example.app gives com.example.app.availablemaps. Every URI, matcher pattern and
	 * MIME type in this contract embeds this string, and a content URI resolves only to a provider
	 * registered under that same authority.
	 */
	private static synchronized String getContentAuthority() {
		if (contentAuthority == null) {
			contentAuthority = ElbedorBuildConfig.getApplicationId() + ".availablemaps";
		}
		return contentAuthority;
	}

	
	
	private static synchronized Uri getBaseContentUri() {
		if (baseContentUri == null) {
			baseContentUri = Uri.parse("content://" + getContentAuthority());
		}
		return baseContentUri;
	}
	
	
	
	/**
	 * Registers all patterns on the first call and returns the same matcher afterwards. The root
	 * is NO_MATCH, so match returns -1 for any URI not registered here. In a pattern, # stands for
	 * one path segment of digits: continents/42/countries yields TOKEN_COUNTRIES (102), while
	 * continents/abc/countries yields -1. Each table's tokens sit in their own hundred block,
	 * which keeps all tokens distinct and lets a switch on the result tell every pattern apart.
	 * The method is package-private, so only code in this package can match through it.
	 */
	static synchronized UriMatcher getUriMatcher() {
		if (uriMatcher == null) {
			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			
			// Read once so that every addURI call below uses the same authority; a URI carrying
			// any other authority matches nothing.
			String authority = getContentAuthority();
			
			// Continent patterns nest country, state and category ids below the continent id, up
			// to four id segments deep, as in
			// continents/#/countries/#/states/#/categories/#/availablemaps. There is no pattern
			// for continents/#/countries/# alone.
			uriMatcher.addURI(authority, Continents.PATH, Continents.TOKEN);
			uriMatcher.addURI(authority, Continents.PATH_ID, Continents.TOKEN_ID);
			uriMatcher.addURI(authority, Continents.PATH_COUNTRIES, Continents.TOKEN_COUNTRIES);
			uriMatcher.addURI(authority, Continents.PATH_COUNTRIES_AVAILABLE_MAPS, Continents.TOKEN_COUNTRIES_AVAILABLE_MAPS);
			uriMatcher.addURI(authority, Continents.PATH_COUNTRIES_CATEGORIES, Continents.TOKEN_COUNTRIES_CATEGORIES);
			uriMatcher.addURI(authority, Continents.PATH_COUNTRIES_CATEGORIES_AVAILABLE_MAPS, Continents.TOKEN_COUNTRIES_CATEGORIES_AVAILABLE_MAPS);
			uriMatcher.addURI(authority, Continents.PATH_COUNTRIES_STATES, Continents.TOKEN_COUNTRIES_STATES);
			uriMatcher.addURI(authority, Continents.PATH_COUNTRIES_STATES_AVAILABLE_MAPS, Continents.TOKEN_COUNTRIES_STATES_AVAILABLE_MAPS);
			uriMatcher.addURI(authority, Continents.PATH_COUNTRIES_STATES_CATEGORIES, Continents.TOKEN_COUNTRIES_STATES_CATEGORIES);
			uriMatcher.addURI(authority, Continents.PATH_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS, Continents.TOKEN_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS);
			
			// Country patterns start one level lower: the country id is segment 1 and a category
			// id, when present, is segment 3.
			uriMatcher.addURI(authority, Countries.PATH, Countries.TOKEN);
			uriMatcher.addURI(authority, Countries.PATH_ID, Countries.TOKEN_ID);
			uriMatcher.addURI(authority, Countries.PATH_AVAILABLE_MAPS, Countries.TOKEN_AVAILABLE_MAPS);
			uriMatcher.addURI(authority, Countries.PATH_CATEGORIES, Countries.TOKEN_CATEGORIES);
			uriMatcher.addURI(authority, Countries.PATH_CATEGORIES_AVAILABLE_MAPS, Countries.TOKEN_CATEGORIES_AVAILABLE_MAPS);
			uriMatcher.addURI(authority, Countries.PATH_STATES, Countries.TOKEN_STATES);
			
			// State patterns mirror the country ones, minus the states list: state id at segment
			// 1, category id at segment 3.
			uriMatcher.addURI(authority, States.PATH, States.TOKEN);
			uriMatcher.addURI(authority, States.PATH_ID, States.TOKEN_ID);
			uriMatcher.addURI(authority, States.PATH_AVAILABLE_MAPS, States.TOKEN_AVAILABLE_MAPS);
			uriMatcher.addURI(authority, States.PATH_CATEGORIES, States.TOKEN_CATEGORIES);
			uriMatcher.addURI(authority, States.PATH_CATEGORIES_AVAILABLE_MAPS, States.TOKEN_CATEGORIES_AVAILABLE_MAPS);
			
			// Categories have only the collection and single-item forms; they are reached in
			// context through the continent, country and state patterns above.
			uriMatcher.addURI(authority, Categories.PATH, Categories.TOKEN);
			uriMatcher.addURI(authority, Categories.PATH_ID, Categories.TOKEN_ID);
			
			// Map patterns run the other way from the ones above: from one map id to the
			// countries, states or categories attached to it.
			uriMatcher.addURI(authority, AvailableMaps.PATH, AvailableMaps.TOKEN);
			uriMatcher.addURI(authority, AvailableMaps.PATH_ID, AvailableMaps.TOKEN_ID);
			uriMatcher.addURI(authority, AvailableMaps.PATH_COUNTRIES, AvailableMaps.TOKEN_COUNTRIES);
			uriMatcher.addURI(authority, AvailableMaps.PATH_STATES, AvailableMaps.TOKEN_STATES);
			uriMatcher.addURI(authority, AvailableMaps.PATH_CATEGORIES, AvailableMaps.TOKEN_CATEGORIES);
			
			// Shapes and bounding boxes, like categories, offer just a collection and an id form.
			uriMatcher.addURI(authority, Shapes.PATH, Shapes.TOKEN);
			uriMatcher.addURI(authority, Shapes.PATH_ID, Shapes.TOKEN_ID);
			
			uriMatcher.addURI(authority, BoundingBoxes.PATH, BoundingBoxes.TOKEN);
			uriMatcher.addURI(authority, BoundingBoxes.PATH_ID, BoundingBoxes.TOKEN_ID);
			
			// In the second pattern the # segment is a covered map id, as buildUriForCoveredMapId
			// writes it, and the token it yields is TOKEN_COVERING_MAPS (801).
			uriMatcher.addURI(authority, MapCoversMap.PATH, MapCoversMap.TOKEN);
			uriMatcher.addURI(authority, MapCoversMap.PATH_COVERING_MAPS, MapCoversMap.TOKEN_COVERING_MAPS);
		}
		
		return uriMatcher;
	}

	
	
	/**
	 * Private so the contract is used only through its static members and nested classes.
	 */
	private AvailableMapsContract() {
	}
	
	
	
	/**
	 * Names the link table between maps and countries. It has qualified column names but no path,
	 * token or URI, so it can appear in SQL text but cannot be addressed through the matcher.
	 */
	static class MapsCountries {
		static final String TABLE = "MAPS_COUNTRIES";
		
		public interface Cols {
			String MAP_ID = TABLE + ".MAP_ID";
			String COUNTRY_ID = TABLE + ".COUNTRY_ID";
		}
	}
	
	
	
	/**
	 * Continent contract. Its paths drill from a continent down through countries, states and
	 * categories to maps, each level adding a literal segment followed, for the next level, by a
	 * numeric id.
	 */
	public static class Continents {
		static final String TABLE = "CONTINENTS";
		
		/**
		 * Tokens 100 to 109 pair one to one with the ten PATH constants below; getUriMatcher joins
		 * them by name, so a new path needs a new token in this block and its own addURI call.
		 */
		static final int TOKEN = 100;
		static final int TOKEN_ID = 101;
		static final int TOKEN_COUNTRIES = 102;
		static final int TOKEN_COUNTRIES_AVAILABLE_MAPS = 103;
		static final int TOKEN_COUNTRIES_CATEGORIES = 104;
		static final int TOKEN_COUNTRIES_CATEGORIES_AVAILABLE_MAPS = 105;
		static final int TOKEN_COUNTRIES_STATES = 106;
		static final int TOKEN_COUNTRIES_STATES_AVAILABLE_MAPS = 107;
		static final int TOKEN_COUNTRIES_STATES_CATEGORIES = 108;
		static final int TOKEN_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS = 109;
		
		/**
		 * Each # takes one segment, so id positions are fixed: continent at 1, country at 3, state
		 * or category at 5, and a category after a state at 7. The id getters below read exactly
		 * these indices.
		 */
		static final String PATH = "continents";
		static final String PATH_ID = "continents/#";
		static final String PATH_COUNTRIES = "continents/#/countries";
		static final String PATH_COUNTRIES_AVAILABLE_MAPS = "continents/#/countries/#/availablemaps";
		static final String PATH_COUNTRIES_CATEGORIES = "continents/#/countries/#/categories";
		static final String PATH_COUNTRIES_CATEGORIES_AVAILABLE_MAPS = "continents/#/countries/#/categories/#/availablemaps";
		static final String PATH_COUNTRIES_STATES = "continents/#/countries/#/states";
		static final String PATH_COUNTRIES_STATES_AVAILABLE_MAPS = "continents/#/countries/#/states/#/availablemaps";
		static final String PATH_COUNTRIES_STATES_CATEGORIES = "continents/#/countries/#/states/#/categories";
		static final String PATH_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS = "continents/#/countries/#/states/#/categories/#/availablemaps";
		
		/**
		 * Built lazily by the synchronized getters below and reused afterwards; static
		 * synchronized here locks the Continents class, not the outer one.
		 */
		private static Uri contentUri;
	    private static String contentType;
	    private static String contentTypeItem;
		
		public static synchronized Uri getContentUri() {
			if (contentUri == null) {
				contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
			}
			return contentUri;
		}
	    
	    /**
	     * Multi-row MIME type: the platform's cursor directory base type, a slash, then
	     * vnd.<authority>.continents. Built once and cached like the URI.
	     */
	    static synchronized String getContentType() {
	        if (contentType == null) {
	        	contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + getContentAuthority() + "." + "continents";
	        }
	        return contentType;
	    }

	    /**
	     * Single-row counterpart of getContentType, with the same vnd.<authority>.continents
	     * suffix on the cursor item base type.
	     */
	    static synchronized String getContentTypeItem() {
	        if (contentTypeItem == null) {
	        	contentTypeItem = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + getContentAuthority() + "." + "continents";
	        }
	        return contentTypeItem;
	    }
		
		/**
		 * Appends the id as a decimal segment, which the # in PATH_ID matches. A negative id is
		 * written with a leading minus sign, and # matches digits only, so such a URI matches no
		 * pattern.
		 */
		public static Uri buildUri(int id) {
			return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
		}
		
		/**
		 * Example: buildCountriesUri(2) gives .../continents/2/countries, which the matcher maps
		 * to TOKEN_COUNTRIES (102).
		 */
		public static Uri buildCountriesUri(int continentId) {
			return buildUri(continentId).buildUpon().appendPath("countries").build();
		}
		
		/**
		 * Adds the country id and "availablemaps" to the countries URI, so (2, 40) gives
		 * continents/2/countries/40/availablemaps and TOKEN_COUNTRIES_AVAILABLE_MAPS (103), with
		 * 40 at segment 3 for getCountryId.
		 */
		public static Uri buildCountriesAvailableMapsUri(int continentId, int countryId) {
			return buildCountriesUri(continentId).buildUpon().appendPath(String.valueOf(countryId)).appendPath("availablemaps").build();
		}
		
		/**
		 * (2, 40) gives continents/2/countries/40/categories, token 104; this list URI holds no
		 * category id, so getCategoryId returns -1 for it.
		 */
		public static Uri buildCountriesCategoriesUri(int continentId, int countryId) {
			return buildCountriesUri(continentId).buildUpon().appendPath(String.valueOf(countryId)).appendPath("categories").build();
		}
		
		/**
		 * Builds on buildCountriesCategoriesUri, so (2, 40, 7) gives
		 * continents/2/countries/40/categories/7/availablemaps, token 105, with the category id 7
		 * at segment 5.
		 */
		public static Uri buildCountriesCategoriesAvailableMapsUri(int continentId, int countryId, int categoryId) {
			return buildCountriesCategoriesUri(continentId, countryId).buildUpon().appendPath(String.valueOf(categoryId)).appendPath("availablemaps").build();
		}
		
		/**
		 * (2, 40) gives continents/2/countries/40/states, token 106; getStateId returns -1 here
		 * because no state id is present.
		 */
		public static Uri buildCountriesStatesUri(int continentId, int countryId) {
			return buildCountriesUri(continentId).buildUpon().appendPath(String.valueOf(countryId)).appendPath("states").build();
		}
		
		/**
		 * (2, 40, 11) gives continents/2/countries/40/states/11/availablemaps, token 107, with the
		 * state id at segment 5.
		 */
		public static Uri buildCountriesStatesAvailableMapsUri(int continentId, int countryId, int stateId) {
			return buildCountriesStatesUri(continentId, countryId).buildUpon().appendPath(String.valueOf(stateId)).appendPath("availablemaps").build();
		}
		
		/**
		 * (2, 40, 11) gives continents/2/countries/40/states/11/categories, token 108; the state
		 * id is at segment 5 and there is no category id.
		 */
		public static Uri buildCountriesStatesCategoriesUri(int continentId, int countryId, int stateId) {
			return buildCountriesStatesUri(continentId, countryId).buildUpon().appendPath(String.valueOf(stateId)).appendPath("categories").build();
		}
		
		/**
		 * The deepest form: (2, 40, 11, 7) gives
		 * continents/2/countries/40/states/11/categories/7/availablemaps, token 109, with segments
		 * 1, 3, 5 and 7 holding 2, 40, 11 and 7.
		 */
		public static Uri buildCountriesStatesCategoriesAvailableMapsUri(int continentId, int countryId, int stateId, int categoryId) {
			return buildCountriesStatesCategoriesUri(continentId, countryId, stateId).buildUpon().appendPath(String.valueOf(categoryId)).appendPath("availablemaps").build();
		}
		
		/**
		 * Reads segment 1 and parses it. On the bare continents URI the list has one segment and
		 * get(1) throws IndexOutOfBoundsException; a non-numeric segment makes Integer.valueOf
		 * throw NumberFormatException.
		 */
		public static int getId(Uri continentsUri) {
			return Integer.valueOf(continentsUri.getPathSegments().get(1));
		}
		
		/**
		 * Fixed index 3, so the result is meaningful only for patterns that reach
		 * continents/#/countries/#, tokens 103 to 109; shorter URIs make get(3) throw
		 * IndexOutOfBoundsException.
		 */
		public static int getCountryId(Uri continentUri) {
			return Integer.valueOf(continentUri.getPathSegments().get(3));
		}
		
		/**
		 * Asks the matcher first because the category id sits at segment 5 under a country but at
		 * segment 7 under a state. Example:
		 * continents/2/countries/40/states/11/categories/7/availablemaps matches token 109, so
		 * segment 7 yields 7. Any other result, including the category list URIs 104 and 108 and
		 * an unmatched -1, returns -1.
		 */
		static int getCategoryId(Uri continentUri) {
			switch(getUriMatcher().match(continentUri)) {
				case Continents.TOKEN_COUNTRIES_CATEGORIES_AVAILABLE_MAPS:
					return Integer.valueOf(continentUri.getPathSegments().get(5));
					
				case Continents.TOKEN_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS:
					return Integer.valueOf(continentUri.getPathSegments().get(7));
					
				default:
					return -1;
			}
		}
		
		/**
		 * All three state patterns that carry a state id place it at segment 5, so one branch
		 * serves tokens 107, 108 and 109. The state list (106), non-state URIs and unmatched URIs
		 * return -1.
		 */
		public static int getStateId(Uri continentUri) {
			switch(getUriMatcher().match(continentUri)) {
				case Continents.TOKEN_COUNTRIES_STATES_AVAILABLE_MAPS:
				case Continents.TOKEN_COUNTRIES_STATES_CATEGORIES:
				case Continents.TOKEN_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS:
					return Integer.valueOf(continentUri.getPathSegments().get(5));
					
				default:
					return -1;
			}
		}
		
		/**
		 * Picks the name column for the UI language. "en" and every language other than it, de, fr
		 * and es share the English column, and the language is looked up on every call rather than
		 * cached.
		 */
		static String getLocalizedNameColumn() {
			switch(DeviceHelper.getCurrentLanguage().getUiLang()) {
				case "it":
					return Cols.NAME_IT;
				case "de":
					return Cols.NAME_DE;
				case "fr":
					return Cols.NAME_FR;
				case "es":
					return Cols.NAME_ES;
				case "en":
				default:
					return Cols.NAME_EN;
	      	}
		}
		
		
		
		/**
		 * Wraps the localized column in SQL coalesce, which returns its first non-null argument,
		 * so a row without a translation falls back to NAME_EN. For German this yields
		 * coalesce(CONTINENTS.NAME_DE,CONTINENTS.NAME_EN); for English both arguments are the same
		 * column.
		 */
		static String getLocalizedNameClause() {
			return "coalesce(" + getLocalizedNameColumn() + "," + Cols.NAME_EN + ")";
		}
		
		
		
		/**
		 * Continents sort by their stored display order whatever the language, unlike the
		 * name-based orders of the other tables.
		 */
		public static String getDefaultSortOrder() {
			return Cols.DISPLAY_ORDER;
		}
		
		
		
		/**
		 * Table-qualified names such as CONTINENTS.NAME_EN, which stay unambiguous when one query
		 * joins several tables that share names like NAME_EN.
		 */
		public interface Cols {
			String ID = Continents.TABLE + ".CONTINENT_ID";
			String DISPLAY_ORDER = Continents.TABLE + ".DISPLAY_ORDER";
			String NAME_EN = Continents.TABLE + ".NAME_EN";
			String NAME_DE = Continents.TABLE + ".NAME_DE";
			String NAME_FR = Continents.TABLE + ".NAME_FR";
			String NAME_ES = Continents.TABLE + ".NAME_ES";
			String NAME_IT = Continents.TABLE + ".NAME_IT";
			
			/**
			 * Not written as TABLE.COLUMN: the value is CONTINENTS_name_localized, with an
			 * underscore and no dot, and ColNames carries the identical string.
			 */
			String NAME_LOCALIZED = Continents.TABLE + "_" + "name_localized";
		}
		
		/**
		 * The same columns without the table prefix, that is, the part after the dot in each Cols
		 * entry.
		 */
		public interface ColNames {
			String ID = "CONTINENT_ID";
			String DISPLAY_ORDER = "DISPLAY_ORDER";
			String NAME_EN = "NAME_EN";
			String NAME_DE = "NAME_DE";
			String NAME_FR = "NAME_FR";
			String NAME_ES = "NAME_ES";
			String NAME_IT = "NAME_IT";
			
			String NAME_LOCALIZED = Continents.TABLE + "_" + "name_localized";
		}
	    
		/**
		 * Array order and the int constants must stay in step: a cursor built from this projection
		 * is read by these indices, so inserting a column without renumbering shifts every later
		 * read onto the wrong column.
		 */
		public interface Projection {
			String[] projection = {
				Continents.Cols.ID,				// 0
				Continents.Cols.DISPLAY_ORDER,	// 1
				Continents.Cols.NAME_EN,		// 2
				Continents.Cols.NAME_DE,		// 3
				Continents.Cols.NAME_FR,		// 4
				Continents.Cols.NAME_ES,		// 5
				Continents.Cols.NAME_IT,		// 6
				Continents.Cols.NAME_LOCALIZED// 7
			};
			
			int ID = 0;
			int DISPLAY_ORDER = 1;
			int NAME_EN = 2;
			int NAME_DE = 3;
			int NAME_FR = 4;
			int NAME_ES = 5;
			int NAME_IT = 6;
			
			int NAME_LOCALIZED = 7;
		}
	}
	
	
	
	/**
	 * Country contract; its URIs reach a country's maps, its categories, its maps per category and
	 * its states.
	 */
	public static class Countries {
		static final String TABLE = "COUNTRIES";
		
		/**
		 * Tokens 200 to 205, one per PATH constant below, registered together in getUriMatcher.
		 */
		static final int TOKEN = 200;
		static final int TOKEN_ID = 201;
		static final int TOKEN_AVAILABLE_MAPS = 202;
		static final int TOKEN_CATEGORIES = 203;
		static final int TOKEN_CATEGORIES_AVAILABLE_MAPS = 204;
		static final int TOKEN_STATES = 205;
		
		/**
		 * Country id at segment 1; in the categories/#/availablemaps form the category id is at
		 * segment 3.
		 */
		static final String PATH = "countries";
		static final String PATH_ID = "countries/#";
		static final String PATH_AVAILABLE_MAPS = "countries/#/availablemaps";
		static final String PATH_CATEGORIES = "countries/#/categories";
		static final String PATH_CATEGORIES_AVAILABLE_MAPS = "countries/#/categories/#/availablemaps";
		static final String PATH_STATES = "countries/#/states";
		
		private static Uri contentUri;
	    private static String contentType;
	    private static String contentTypeItem;
	    
		/**
		 * Base URI plus "countries", cached under the Countries class lock. Like the Continents
		 * and AvailableMaps getters it is public; the States, Categories, Shapes, BoundingBoxes
		 * and MapCoversMap equivalents are package-private.
		 */
		public static synchronized Uri getContentUri() {
			if (contentUri == null) {
				contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
			}
			return contentUri;
		}
	    
	    static synchronized String getContentType() {
	        if (contentType == null) {
	            contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + getContentAuthority() + "." + "countries";
	        }
	        return contentType;
	    }

	    static synchronized String getContentTypeItem() {
	        if (contentTypeItem == null) {
	            contentTypeItem = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + getContentAuthority() + "." + "countries";
	        }
	        return contentTypeItem;
	    }
		
		public static Uri buildUri(int id) {
			return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
		}
		
		/**
		 * countries/12/availablemaps, token 202.
		 */
		static Uri buildAvailableMapsUri(int countryId) {
			return buildUri(countryId).buildUpon().appendPath("availablemaps").build();
		}
		
		static Uri buildCategoriesUri(int countryId) {
			return buildUri(countryId).buildUpon().appendPath("categories").build();
		}
		
		/**
		 * (12, 3) gives countries/12/categories/3/availablemaps, token 204, and getCategoryId
		 * reads the 3 back from segment 3.
		 */
		static Uri buildCategoriesAvailableMapsUri(int countryId, int categoryId) {
			return buildCategoriesUri(countryId).buildUpon().appendPath(String.valueOf(categoryId)).appendPath("availablemaps").build();
		}
		
		/**
		 * countries/12/states, token 205; no state id is appended.
		 */
		static Uri buildStatesUri(int countryId) {
			return buildUri(countryId).buildUpon().appendPath("states").build();
		}
		
		/**
		 * Segment 1 of any country URI with an id; the bare countries URI makes get(1) throw
		 * IndexOutOfBoundsException.
		 */
		public static int getId(Uri countriesUri) {
			return Integer.valueOf(countriesUri.getPathSegments().get(1));
		}
		
		/**
		 * Fixed index 3, so only the categories/#/availablemaps form carries a value there;
		 * countries/12/categories has three segments and get(3) throws IndexOutOfBoundsException.
		 */
		static int getCategoryId(Uri countriesUri) {
			return Integer.valueOf(countriesUri.getPathSegments().get(3));
		}
		
		/**
		 * Returns an ORDER BY expression: for it, de, fr or es the coalesce of that language's
		 * name with the English one, otherwise NAME_EN alone. For those four languages the string
		 * equals getLocalizedNameClause; for English it drops the redundant coalesce.
		 */
		public static String getDefaultSortOrder() {
			switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
				case "it":
					return "coalesce(" + Cols.NAME_IT + "," + Cols.NAME_EN + ")";
					
				case "de":
					return "coalesce(" + Cols.NAME_DE + "," + Cols.NAME_EN + ")";
					
				case "fr":
					return "coalesce(" + Cols.NAME_FR + "," + Cols.NAME_EN + ")";
					
				case "es":
					return "coalesce(" + Cols.NAME_ES + "," + Cols.NAME_EN + ")";

				case "en":
				default:
					return Cols.NAME_EN;
			}
		}
		
		
		
		/**
		 * Same language table as in Continents, applied to COUNTRIES columns; unknown languages
		 * fall to NAME_EN.
		 */
		static String getLocalizedNameColumn() {
			switch(DeviceHelper.getCurrentLanguage().getUiLang()) {
				case "it":
					return Cols.NAME_IT;
				case "de":
					return Cols.NAME_DE;
				case "fr":
					return Cols.NAME_FR;
				case "es":
					return Cols.NAME_ES;
				case "en":
				default:
					return Cols.NAME_EN;
			}
		}
		
		
		
		/**
		 * For Italian this yields coalesce(COUNTRIES.NAME_IT,COUNTRIES.NAME_EN), so a missing
		 * Italian name shows the English one.
		 */
		static String getLocalizedNameClause() {
			return "coalesce(" + getLocalizedNameColumn() + "," + Cols.NAME_EN + ")";
		}
		
		
		
		/**
		 * Qualified with COUNTRIES.; NAME_LOCALIZED is the exception, written as
		 * COUNTRIES_name_localized with no dot, matching its ColNames entry.
		 */
		public interface Cols {
			String ID = Countries.TABLE + ".COUNTRY_ID";
			String NAME_EN = Countries.TABLE + ".NAME_EN";
			String NAME_DE = Countries.TABLE + ".NAME_DE";
			String NAME_FR = Countries.TABLE + ".NAME_FR";
			String NAME_ES = Countries.TABLE + ".NAME_ES";
			String NAME_IT = Countries.TABLE + ".NAME_IT";
			String NAME_LOCALIZED = Countries.TABLE + "_" + "name_localized";
			String ISO_CODE = Countries.TABLE + ".ISO_CODE";
			String ADDRESS_FORMAT = Countries.TABLE + ".ADDRESS_FORMAT";
			String ADDRESS_POSITION = Countries.TABLE + ".ADDRESS_POSITION";
			String CONTINENT1 = Countries.TABLE + ".continent1";
			String CONTINENT2 = Countries.TABLE + ".continent2";
		}
		
		public interface ColNames {
			String ID = "COUNTRY_ID";
			String NAME_EN = "NAME_EN";
			String NAME_DE = "NAME_DE";
			String NAME_FR = "NAME_FR";
			String NAME_ES = "NAME_ES";
			String NAME_IT = "NAME_IT";
			String NAME_LOCALIZED = Countries.TABLE + "_" + "name_localized";
			String ISO_CODE = "ISO_CODE";
			String ADDRESS_FORMAT = "ADDRESS_FORMAT";
			String ADDRESS_POSITION = "ADDRESS_POSITION";
			String CONTINENT1 = "continent1";
			String CONTINENT2 = "continent2";
		}
	    
		/**
		 * Twelve columns at indices 0 to 11. NAME_LOCALIZED sits at 6, between the language names
		 * and ISO_CODE, unlike the Continents projection where it comes last, so index constants
		 * cannot be copied between tables.
		 */
		public interface Projection {
			String[] projection = {
				Countries.Cols.ID,				// 0
				Countries.Cols.NAME_EN,			// 1
				Countries.Cols.NAME_DE,			// 2
				Countries.Cols.NAME_FR,			// 3
				Countries.Cols.NAME_ES,			// 4
				Countries.Cols.NAME_IT,			// 5
				Countries.Cols.NAME_LOCALIZED,	// 6
				Countries.Cols.ISO_CODE,		// 7
				Countries.Cols.ADDRESS_FORMAT,	// 8
				Countries.Cols.ADDRESS_POSITION,// 9
				Countries.Cols.CONTINENT1,		// 10
				Countries.Cols.CONTINENT2		// 11
			};
			
			int ID = 0;
			int NAME_EN = 1;
			int NAME_DE = 2;
			int NAME_FR = 3;
			int NAME_ES = 4;
			int NAME_IT = 5;
			int NAME_LOCALIZED = 6;
			int ISO_CODE = 7;
			int ADDRESS_FORMAT = 8;
			int ADDRESS_POSITION = 9;
			int CONTINENT1 = 10;
			int CONTINENT2 = 11;
		}
	}
	
	
	
	/**
	 * State contract; its URIs reach a state's maps, its categories and its maps per category.
	 */
	public static class States {
		static final String TABLE = "STATES";
		
		/**
		 * Tokens 300 to 304, one per PATH constant below.
		 */
		static final int TOKEN = 300;
		static final int TOKEN_ID = 301;
		static final int TOKEN_AVAILABLE_MAPS = 302;
		static final int TOKEN_CATEGORIES = 303;
		static final int TOKEN_CATEGORIES_AVAILABLE_MAPS = 304;
		
		/**
		 * State id at segment 1; in the categories/#/availablemaps form the category id is at
		 * segment 3.
		 */
		static final String PATH = "states";
		static final String PATH_ID = "states/#";
		static final String PATH_AVAILABLE_MAPS = "states/#/availablemaps";
		static final String PATH_CATEGORIES = "states/#/categories";
		static final String PATH_CATEGORIES_AVAILABLE_MAPS = "states/#/categories/#/availablemaps";
		
		private static Uri contentUri;
		private static String contentType;
		private static String contentTypeItem;
		
		/**
		 * Base URI plus "states"; package-private, so code outside this package builds state URIs
		 * through the public buildUri.
		 */
		static synchronized Uri getContentUri() {
			if (contentUri == null) {
				contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
			}
			return contentUri;
		}
	    
	    static synchronized String getContentType() {
	        if (contentType == null) {
	        	contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + getContentAuthority() + "." + "states";
	        }
	        return contentType;
	    }

	    static synchronized String getContentTypeItem() {
	        if (contentTypeItem == null) {
	        	contentTypeItem = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + getContentAuthority() + "." + "states";
	        }
	        return contentTypeItem;
	    }
		
		public static Uri buildUri(int id) {
			return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
		}
		
		/**
		 * states/8/categories, token 303; this list carries no category id.
		 */
		static Uri buildCategoriesUri(int stateId) {
			return buildUri(stateId).buildUpon().appendPath("categories").build();
		}
		
		/**
		 * (8, 3) gives states/8/categories/3/availablemaps, token 304, with 3 at segment 3 for
		 * getCategoryId.
		 */
		static Uri buildCategoriesAvailableMapsUri(int stateId, int categoryId) {
			return buildCategoriesUri(stateId).buildUpon().appendPath(String.valueOf(categoryId)).appendPath("availablemaps").build();
		}
		
		/**
		 * states/8/availablemaps, token 302.
		 */
		static Uri buildAvailableMapsUri(int stateId) {
			return buildUri(stateId).buildUpon().appendPath("availablemaps").build();
		}
		
		/**
		 * Segment 1; on the bare states URI get(1) throws IndexOutOfBoundsException.
		 */
		public static int getId(Uri stateUri) {
			return Integer.valueOf(stateUri.getPathSegments().get(1));
		}
		
		/**
		 * Fixed index 3, so valid only on the categories/#/availablemaps form; states/8/categories
		 * has three segments and get(3) throws.
		 */
		static int getCategoryId(Uri stateUri) {
			return Integer.valueOf(stateUri.getPathSegments().get(3));
		}
		
		/**
		 * Same rule as the Countries sort order: coalesce with English for it, de, fr and es,
		 * plain NAME_EN otherwise.
		 */
		public static String getDefaultSortOrder() {
			switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
				case "it":
					return "coalesce(" + Cols.NAME_IT + "," + Cols.NAME_EN + ")";
					
				case "de":
					return "coalesce(" + Cols.NAME_DE + "," + Cols.NAME_EN + ")";
					
				case "fr":
					return "coalesce(" + Cols.NAME_FR + "," + Cols.NAME_EN + ")";
					
				case "es":
					return "coalesce(" + Cols.NAME_ES + "," + Cols.NAME_EN + ")";

				case "en":
				default:
					return Cols.NAME_EN;
			}
		}
		
		
		
		/**
		 * Language-to-column choice as in the other tables, over STATES columns.
		 */
		static String getLocalizedNameColumn() {
			switch(DeviceHelper.getCurrentLanguage().getUiLang()) {
				case "it":
					return Cols.NAME_IT;
				case "de":
					return Cols.NAME_DE;
				case "fr":
					return Cols.NAME_FR;
				case "es":
					return Cols.NAME_ES;
				case "en":
				default:
					return Cols.NAME_EN;
			}
		}
		
		
		
		/**
		 * For French this yields coalesce(STATES.NAME_FR,STATES.NAME_EN).
		 */
		static String getLocalizedNameClause() {
			return "coalesce(" + getLocalizedNameColumn() + "," + Cols.NAME_EN + ")";
		}
		
		
		
		/**
		 * ID maps to the STATE_ID_NUMERICAL column, while the column literally named STATE_ID is
		 * exposed as ABBREVIATION, so go by these constants rather than by the raw schema names.
		 */
		public interface Cols {
			String ID = States.TABLE + ".STATE_ID_NUMERICAL";
			String COUNTRY_ID = States.TABLE + ".COUNTRY_ID";
			String ABBREVIATION = States.TABLE + ".STATE_ID";
			String NAME_EN = States.TABLE + ".NAME_EN";
			String NAME_DE = States.TABLE + ".NAME_DE";
			String NAME_FR = States.TABLE + ".NAME_FR";
			String NAME_ES = States.TABLE + ".NAME_ES";
			String NAME_IT = States.TABLE + ".NAME_IT";
			String NAME_LOCALIZED = States.TABLE + "_" + "name_localized";
		}
		
		public interface ColNames {
			String ID = "STATE_ID_NUMERICAL";
			String COUNTRY_ID = "COUNTRY_ID";
			String ABBREVIATION = "STATE_ID";
			String NAME_EN = "NAME_EN";
			String NAME_DE = "NAME_DE";
			String NAME_FR = "NAME_FR";
			String NAME_ES = "NAME_ES";
			String NAME_IT = "NAME_IT";
			String NAME_LOCALIZED = States.TABLE + "_" + "name_localized";
		}
	    
		/**
		 * Nine columns at indices 0 to 8, with the localized name last.
		 */
		public interface Projection {
			String[] projection = {
				States.Cols.ID,				// 0
				States.Cols.COUNTRY_ID,		// 1
				States.Cols.ABBREVIATION,	// 2
				States.Cols.NAME_EN,		// 3
				States.Cols.NAME_DE,		// 4
				States.Cols.NAME_FR,		// 5
				States.Cols.NAME_ES,		// 6
				States.Cols.NAME_IT,		// 7
				States.Cols.NAME_LOCALIZED	// 8
			};
			
			int ID = 0;
			int COUNTRY_ID = 1;
			int ABBREVIATION = 2;
			int NAME_EN = 3;
			int NAME_DE = 4;
			int NAME_FR = 5;
			int NAME_ES = 6;
			int NAME_IT = 7;
			int NAME_LOCALIZED = 8;
		}
	}
	
	
	
	/**
	 * Category contract with list and item paths only. Besides plural names it has singular-name
	 * columns and matching helpers.
	 */
	public static class Categories {
		static final String TABLE = "CATEGORIES";
		
		/**
		 * Tokens 400 and 401 for the list and item paths.
		 */
		static final int TOKEN = 400;
		static final int TOKEN_ID = 401;
		
		static final String PATH = "categories";
		static final String PATH_ID = "categories/#";
		
		private static Uri contentUri;
		private static String contentType;
		private static String contentTypeItem;
		
		/**
		 * Base URI plus "categories", cached under the Categories class lock.
		 */
		static synchronized Uri getContentUri() {
			if (contentUri == null) {
				contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
			}
			return contentUri;
		}
	    
	    static synchronized String getContentType() {
	        if (contentType == null) {
				contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + getContentAuthority() + "." + "categories";
	        }
	        return contentType;
	    }

	    static synchronized String getContentTypeItem() {
	        if (contentTypeItem == null) {
	        	contentTypeItem = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + getContentAuthority() + "." + "categories";
	        }
	        return contentTypeItem;
	    }
		
		/**
		 * buildUri(3) gives categories/3, token 401, read back by getId from segment 1.
		 */
		public static Uri buildUri(int id) {
			return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
		}
		
		/**
		 * Segment 1; on the bare categories URI get(1) throws IndexOutOfBoundsException.
		 */
		public static int getId(Uri categoriesUri) {
			return Integer.valueOf(categoriesUri.getPathSegments().get(1));
		}
		
		/**
		 * Orders by the plural name: coalesce with English for it, de, fr and es, plain NAME_EN
		 * otherwise.
		 */
		public static String getDefaultSortOrder() {
			switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
				case "it":
					return "coalesce(" + Cols.NAME_IT + "," + Cols.NAME_EN + ")";
					
				case "de":
					return "coalesce(" + Cols.NAME_DE + "," + Cols.NAME_EN + ")";
					
				case "fr":
					return "coalesce(" + Cols.NAME_FR + "," + Cols.NAME_EN + ")";
					
				case "es":
					return "coalesce(" + Cols.NAME_ES + "," + Cols.NAME_EN + ")";

				case "en":
				default:
					return Cols.NAME_EN;
			}
		}
		
		
		
		/**
		 * Language-to-column choice over the plural CATEGORIES name columns.
		 */
		static String getLocalizedNameColumn() {
			switch(DeviceHelper.getCurrentLanguage().getUiLang()) {
				case "it":
					return Cols.NAME_IT;
				case "de":
					return Cols.NAME_DE;
				case "fr":
					return Cols.NAME_FR;
				case "es":
					return Cols.NAME_ES;
				case "en":
				default:
					return Cols.NAME_EN;
			}
		}
		
		
		
		/**
		 * For Spanish this yields coalesce(CATEGORIES.NAME_ES,CATEGORIES.NAME_EN).
		 */
		static String getLocalizedNameClause() {
			return "coalesce(" + getLocalizedNameColumn() + "," + Cols.NAME_EN + ")";
		}
		
		
		
		/**
		 * Same language choice as getLocalizedNameColumn, but over the _SINGULAR columns.
		 */
		static String getLocalizedSingularNameColumn() {
			switch(DeviceHelper.getCurrentLanguage().getUiLang()) {
				case "it":
					return Cols.NAME_IT_SINGULAR;
				case "de":
					return Cols.NAME_DE_SINGULAR;
				case "fr":
					return Cols.NAME_FR_SINGULAR;
				case "es":
					return Cols.NAME_ES_SINGULAR;
				case "en":
				default:
					return Cols.NAME_EN_SINGULAR;
			}
		}
		
		
		
		/**
		 * Falls back to NAME_EN_SINGULAR rather than NAME_EN, so a missing translation still
		 * yields a singular form; for German the result is
		 * coalesce(CATEGORIES.NAME_DE_SINGULAR,CATEGORIES.NAME_EN_SINGULAR).
		 */
		static String getLocalizedSingularNameClause() {
			return "coalesce(" + getLocalizedSingularNameColumn() + "," + Cols.NAME_EN_SINGULAR + ")";
		}
		
		
		
		/**
		 * Two unqualified aliases at the end, CATEGORIES_name_localized and
		 * CATEGORIES_name_localized_singular, one per name form.
		 */
		public interface Cols {
			String ID = Categories.TABLE + ".CATEGORY_ID";
			String NAME_EN = Categories.TABLE + ".NAME_EN";
			String NAME_DE = Categories.TABLE + ".NAME_DE";
			String NAME_FR = Categories.TABLE + ".NAME_FR";
			String NAME_ES = Categories.TABLE + ".NAME_ES";
			String NAME_IT = Categories.TABLE + ".NAME_IT";
			String NAME_EN_SINGULAR = Categories.TABLE + ".NAME_EN_SINGULAR";
			String NAME_DE_SINGULAR = Categories.TABLE + ".NAME_DE_SINGULAR";
			String NAME_FR_SINGULAR = Categories.TABLE + ".NAME_FR_SINGULAR";
			String NAME_ES_SINGULAR = Categories.TABLE + ".NAME_ES_SINGULAR";
			String NAME_IT_SINGULAR = Categories.TABLE + ".NAME_IT_SINGULAR";
			
			String NAME_LOCALIZED = Categories.TABLE + "_" + "name_localized";
			String NAME_LOCALIZED_SINGULAR = Categories.TABLE + "_" + "name_localized_singular";
		}
		
		public interface ColNames {
			String ID = "CATEGORY_ID";
			String NAME_EN = "NAME_EN";
			String NAME_DE = "NAME_DE";
			String NAME_FR = "NAME_FR";
			String NAME_ES = "NAME_ES";
			String NAME_IT = "NAME_IT";
			String NAME_EN_SINGULAR = "NAME_EN_SINGULAR";
			String NAME_DE_SINGULAR = "NAME_DE_SINGULAR";
			String NAME_FR_SINGULAR = "NAME_FR_SINGULAR";
			String NAME_ES_SINGULAR = "NAME_ES_SINGULAR";
			String NAME_IT_SINGULAR = "NAME_IT_SINGULAR";
			
			String NAME_LOCALIZED = Categories.TABLE + "_" + "name_localized";
			String NAME_LOCALIZED_SINGULAR = Categories.TABLE + "_" + "name_localized_singular";
		}
	    
		/**
		 * Thirteen columns: id at 0, plural names and their localized alias at 1 to 6, singular
		 * names and their localized alias at 7 to 12.
		 */
		public interface Projection {
			String[] projection = {
				Categories.Cols.ID,							// 0
				Categories.Cols.NAME_EN,					// 1
				Categories.Cols.NAME_DE,					// 2
				Categories.Cols.NAME_FR,					// 3
				Categories.Cols.NAME_ES,					// 4
				Categories.Cols.NAME_IT,					// 5
				Categories.Cols.NAME_LOCALIZED,				// 6
				Categories.Cols.NAME_EN_SINGULAR,			// 7
				Categories.Cols.NAME_DE_SINGULAR,			// 8
				Categories.Cols.NAME_FR_SINGULAR,			// 9
				Categories.Cols.NAME_ES_SINGULAR,			// 10
				Categories.Cols.NAME_IT_SINGULAR,			// 11
				Categories.Cols.NAME_LOCALIZED_SINGULAR		// 12
			};
			
			int ID = 0;
			int NAME_EN = 1;
			int NAME_DE = 2;
			int NAME_FR = 3;
			int NAME_ES = 4;
			int NAME_IT = 5;
			int NAME_LOCALIZED = 6;
			int NAME_EN_SINGULAR = 7;
			int NAME_DE_SINGULAR = 8;
			int NAME_FR_SINGULAR = 9;
			int NAME_ES_SINGULAR = 10;
			int NAME_IT_SINGULAR = 11;
			int NAME_LOCALIZED_SINGULAR = 12;
		}
	}
	
	
	
	/**
	 * Map contract over the MAPS table; its URIs go from one map to the countries, states or
	 * categories tied to it.
	 */
	public static class AvailableMaps {
		static final String TABLE = "MAPS";
		
		/**
		 * Tokens 500 to 504, one per PATH constant below.
		 */
		static final int TOKEN = 500;
		static final int TOKEN_ID = 501;
		static final int TOKEN_COUNTRIES = 502;
		static final int TOKEN_STATES = 503;
		static final int TOKEN_CATEGORIES = 504;
		
		/**
		 * Map id at segment 1; the trailing literal picks countries, states or categories of that
		 * map.
		 */
		static final String PATH = "availablemaps";
		static final String PATH_ID = "availablemaps/#";
		static final String PATH_COUNTRIES = "availablemaps/#/countries";
		static final String PATH_STATES = "availablemaps/#/states";
		static final String PATH_CATEGORIES = "availablemaps/#/categories";
		
		private static Uri contentUri;
	    private static String contentType;
	    private static String contentTypeItem;
		
		/**
		 * Base URI plus "availablemaps", cached under the AvailableMaps class lock.
		 */
		public static synchronized Uri getContentUri() {
			if (contentUri == null) {
				contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
			}
			return contentUri;
		}

	    static synchronized String getContentType() {
	        if (contentType == null) {
	            contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + getContentAuthority() + "." + "availablemaps";
	        }
	        return contentType;
	    }

	    static synchronized String getContentTypeItem() {
	        if (contentTypeItem == null) {
	            contentTypeItem = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + getContentAuthority() + "." + "availablemaps";
	        }
	        return contentTypeItem;
	    }
		
		/**
		 * buildUri(9) gives availablemaps/9, token 501.
		 */
		public static Uri buildUri(int id) {
			return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
		}
		
		/**
		 * availablemaps/9/countries, token 502; getId still reads 9 from segment 1.
		 */
		static Uri buildCountriesUri(int mapId) {
			return buildUri(mapId).buildUpon().appendPath("countries").build();
		}
		
		/**
		 * availablemaps/9/states, token 503.
		 */
		static Uri buildStatesUri(int mapId) {
			return buildUri(mapId).buildUpon().appendPath("states").build();
		}
		
		/**
		 * availablemaps/9/categories, token 504.
		 */
		static Uri buildCategoriesUri(int mapId) {
			return buildUri(mapId).buildUpon().appendPath("categories").build();
		}
		
		/**
		 * Segment 1 of any map URI with an id; the bare availablemaps URI makes get(1) throw
		 * IndexOutOfBoundsException.
		 */
		public static int getId(Uri availableMapsUri) {
			return Integer.valueOf(availableMapsUri.getPathSegments().get(1));
		}
		
		/**
		 * Orders by map name: coalesce with English for it, de, fr and es, plain NAME_EN
		 * otherwise.
		 */
		public static String getDefaultSortOrder() {
			switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
				case "it":
					return "coalesce(" + Cols.NAME_IT + "," + Cols.NAME_EN + ")";
					
				case "de":
					return "coalesce(" + Cols.NAME_DE + "," + Cols.NAME_EN + ")";
					
				case "fr":
					return "coalesce(" + Cols.NAME_FR + "," + Cols.NAME_EN + ")";
					
				case "es":
					return "coalesce(" + Cols.NAME_ES + "," + Cols.NAME_EN + ")";

				case "en":
				default:
					return Cols.NAME_EN;
			}
		}
		
		
		
		/**
		 * Language-to-column choice over the MAPS name columns.
		 */
		static String getLocalizedNameColumn() {
			switch(DeviceHelper.getCurrentLanguage().getUiLang()) {
				case "it":
					return Cols.NAME_IT;
				case "de":
					return Cols.NAME_DE;
				case "fr":
					return Cols.NAME_FR;
				case "es":
					return Cols.NAME_ES;
				case "en":
				default:
					return Cols.NAME_EN;
			}
		}
		
		
		
		static String getLocalizedNameClause() {
			return "coalesce(" + getLocalizedNameColumn() + "," + Cols.NAME_EN + ")";
		}
		
		
		
		/**
		 * Download sizes have one column per language, chosen by the same language table as the
		 * names.
		 */
		static String getLocalizedDownloadSizeColumn() {
			switch(DeviceHelper.getCurrentLanguage().getUiLang()) {
				case "it":
					return Cols.DOWNLOAD_SIZE_IT;
				case "de":
					return Cols.DOWNLOAD_SIZE_DE;
				case "fr":
					return Cols.DOWNLOAD_SIZE_FR;
				case "es":
					return Cols.DOWNLOAD_SIZE_ES;
				case "en":
				default:
					return Cols.DOWNLOAD_SIZE_EN;
			}
		}
		
		
		
		/**
		 * Falls back to DOWNLOAD_SIZE_EN, so for Italian the result is
		 * coalesce(MAPS.DOWNLOAD_SIZE_IT,MAPS.DOWNLOAD_SIZE_EN).
		 */
		static String getLocalizedDownloadSizeClause() {
			return "coalesce(" + getLocalizedDownloadSizeColumn() + "," + Cols.DOWNLOAD_SIZE_EN + ")";
		}
		
		
		
		/**
		 * Article columns also exist per language and are chosen the same way.
		 */
		static String getLocalizedWikiArticleColumn() {
			switch(DeviceHelper.getCurrentLanguage().getUiLang()) {
				case "it":
					return Cols.WIKI_ARTICLE_IT;
				case "de":
					return Cols.WIKI_ARTICLE_DE;
				case "fr":
					return Cols.WIKI_ARTICLE_FR;
				case "es":
					return Cols.WIKI_ARTICLE_ES;
				case "en":
				default:
					return Cols.WIKI_ARTICLE_EN;
			}
		}
		
		
		
		/**
		 * Falls back to WIKI_ARTICLE_EN when the chosen language has none.
		 */
		static String getLocalizedWikiArticleClause() {
			return "coalesce(" + getLocalizedWikiArticleColumn() + "," + Cols.WIKI_ARTICLE_EN + ")";
		}
		
		
		
		/**
		 * Per-language column for the WIKI_DOWNLOAD_SIZE values, selected by the same switch.
		 */
		static String getLocalizedWikiDownloadSizeColumn() {
			switch(DeviceHelper.getCurrentLanguage().getUiLang()) {
				case "it":
					return Cols.WIKI_DOWNLOAD_SIZE_IT;
				case "de":
					return Cols.WIKI_DOWNLOAD_SIZE_DE;
				case "fr":
					return Cols.WIKI_DOWNLOAD_SIZE_FR;
				case "es":
					return Cols.WIKI_DOWNLOAD_SIZE_ES;
				case "en":
				default:
					return Cols.WIKI_DOWNLOAD_SIZE_EN;
			}
		}
		
		
		
		/**
		 * Falls back to WIKI_DOWNLOAD_SIZE_EN, mirroring the other coalesce clauses.
		 */
		static String getLocalizedWikiDownloadSizeClause() {
			return "coalesce(" + getLocalizedWikiDownloadSizeColumn() + "," + Cols.WIKI_DOWNLOAD_SIZE_EN + ")";
		}
		
		
		
		/**
		 * STATE_ID and CATEGORY_ID are columns of the map row itself, so one row holds a single
		 * value for each. MAPS has no country column here; the MapsCountries link table pairs map
		 * and country ids.
		 */
		public interface Cols {
			String ID = AvailableMaps.TABLE + ".MAP_ID";
			String STATE_ID = AvailableMaps.TABLE + ".STATE_ID";
			String CATEGORY_ID = AvailableMaps.TABLE + ".CATEGORY_ID";
			String NAME_EN = AvailableMaps.TABLE + ".NAME_EN";
			String NAME_DE = AvailableMaps.TABLE + ".NAME_DE";
			String NAME_FR = AvailableMaps.TABLE + ".NAME_FR";
			String NAME_ES = AvailableMaps.TABLE + ".NAME_ES";
			String NAME_IT = AvailableMaps.TABLE + ".NAME_IT";
			String DOWNLOAD_SIZE_EN = AvailableMaps.TABLE + ".DOWNLOAD_SIZE_EN";
			String DOWNLOAD_SIZE_DE = AvailableMaps.TABLE + ".DOWNLOAD_SIZE_DE";
			String DOWNLOAD_SIZE_FR = AvailableMaps.TABLE + ".DOWNLOAD_SIZE_FR";
			String DOWNLOAD_SIZE_ES = AvailableMaps.TABLE + ".DOWNLOAD_SIZE_ES";
			String DOWNLOAD_SIZE_IT = AvailableMaps.TABLE + ".DOWNLOAD_SIZE_IT";
			String WIKI_ARTICLE_EN = AvailableMaps.TABLE + ".WIKI_ARTICLE_EN";
			String WIKI_ARTICLE_DE = AvailableMaps.TABLE + ".WIKI_ARTICLE_DE";
			String WIKI_ARTICLE_FR = AvailableMaps.TABLE + ".WIKI_ARTICLE_FR";
			String WIKI_ARTICLE_ES = AvailableMaps.TABLE + ".WIKI_ARTICLE_ES";
			String WIKI_ARTICLE_IT = AvailableMaps.TABLE + ".WIKI_ARTICLE_IT";
			String WIKI_DOWNLOAD_SIZE_EN = AvailableMaps.TABLE + ".WIKI_DOWNLOAD_SIZE_EN";
			String WIKI_DOWNLOAD_SIZE_DE = AvailableMaps.TABLE + ".WIKI_DOWNLOAD_SIZE_DE";
			String WIKI_DOWNLOAD_SIZE_FR = AvailableMaps.TABLE + ".WIKI_DOWNLOAD_SIZE_FR";
			String WIKI_DOWNLOAD_SIZE_ES = AvailableMaps.TABLE + ".WIKI_DOWNLOAD_SIZE_ES";
			String WIKI_DOWNLOAD_SIZE_IT = AvailableMaps.TABLE + ".WIKI_DOWNLOAD_SIZE_IT";
			
			/**
			 * Five unqualified aliases with the MAPS_ prefix, one per localized value, plus the
			 * primary country name; their strings match the ColNames entries.
			 */
			String NAME_LOCALIZED = AvailableMaps.TABLE + "_" + "name_localized";
			String DOWNLOAD_SIZE_LOCALIZED = AvailableMaps.TABLE + "_" + "download_size_localized";
			String WIKI_ARTICLE_LOCALIZED = AvailableMaps.TABLE + "_" + "wiki_article_localized";
			String WIKI_DOWNLOAD_SIZE_LOCALIZED = AvailableMaps.TABLE + "_" + "wiki_download_size_localized";
			String PRIMARY_COUNTRY_NAME_LOCALIZED = AvailableMaps.TABLE + "_" + "primary_country_name_localized";
		}
		
		public interface ColNames {
			String ID = "MAP_ID";
			String STATE_ID = "STATE_ID";
			String CATEGORY_ID = "CATEGORY_ID";
			String NAME_EN = "NAME_EN";
			String NAME_DE = "NAME_DE";
			String NAME_FR = "NAME_FR";
			String NAME_ES = "NAME_ES";
			String NAME_IT = "NAME_IT";
			String DOWNLOAD_SIZE_EN = "DOWNLOAD_SIZE_EN";
			String DOWNLOAD_SIZE_DE = "DOWNLOAD_SIZE_DE";
			String DOWNLOAD_SIZE_FR = "DOWNLOAD_SIZE_FR";
			String DOWNLOAD_SIZE_ES = "DOWNLOAD_SIZE_ES";
			String DOWNLOAD_SIZE_IT = "DOWNLOAD_SIZE_IT";
			String WIKI_ARTICLE_EN = "WIKI_ARTICLE_EN";
			String WIKI_ARTICLE_DE = "WIKI_ARTICLE_DE";
			String WIKI_ARTICLE_FR = "WIKI_ARTICLE_FR";
			String WIKI_ARTICLE_ES = "WIKI_ARTICLE_ES";
			String WIKI_ARTICLE_IT = "WIKI_ARTICLE_IT";
			String WIKI_DOWNLOAD_SIZE_EN = "WIKI_DOWNLOAD_SIZE_EN";
			String WIKI_DOWNLOAD_SIZE_DE = "WIKI_DOWNLOAD_SIZE_DE";
			String WIKI_DOWNLOAD_SIZE_FR = "WIKI_DOWNLOAD_SIZE_FR";
			String WIKI_DOWNLOAD_SIZE_ES = "WIKI_DOWNLOAD_SIZE_ES";
			String WIKI_DOWNLOAD_SIZE_IT = "WIKI_DOWNLOAD_SIZE_IT";
			
			String NAME_LOCALIZED = AvailableMaps.TABLE + "_" + "name_localized";
			String DOWNLOAD_SIZE_LOCALIZED = AvailableMaps.TABLE + "_" + "download_size_localized";
			String WIKI_ARTICLE_LOCALIZED = AvailableMaps.TABLE + "_" + "wiki_article_localized";
			String WIKI_DOWNLOAD_SIZE_LOCALIZED = AvailableMaps.TABLE + "_" + "wiki_download_size_localized";
			String PRIMARY_COUNTRY_NAME_LOCALIZED = AvailableMaps.TABLE + "_" + "primary_country_name_localized";
		}
	    
		/**
		 * Thirty-four columns: map columns at 0 to 27, the shape at 28 and the bounding box at 29
		 * to 33. Because SHAPES.SHAPE and BOUNDING_BOXES.* are table-qualified, a query using this
		 * projection needs those tables in its FROM clause for the names to resolve.
		 */
		public interface Projection {
			String[] projection = {
				AvailableMaps.Cols.ID,						// 0
				AvailableMaps.Cols.NAME_EN,					// 1
				AvailableMaps.Cols.NAME_DE,					// 2
				AvailableMaps.Cols.NAME_FR,					// 3
				AvailableMaps.Cols.NAME_ES,					// 4
				AvailableMaps.Cols.NAME_IT,					// 5
				AvailableMaps.Cols.NAME_LOCALIZED,			// 6
				AvailableMaps.Cols.STATE_ID,				// 7
				AvailableMaps.Cols.CATEGORY_ID,				// 8
				AvailableMaps.Cols.PRIMARY_COUNTRY_NAME_LOCALIZED,	// 9
				AvailableMaps.Cols.DOWNLOAD_SIZE_EN,		// 10
				AvailableMaps.Cols.DOWNLOAD_SIZE_DE,		// 11
				AvailableMaps.Cols.DOWNLOAD_SIZE_FR,		// 12
				AvailableMaps.Cols.DOWNLOAD_SIZE_ES,		// 13
				AvailableMaps.Cols.DOWNLOAD_SIZE_IT,		// 14
				AvailableMaps.Cols.DOWNLOAD_SIZE_LOCALIZED,	// 15
				AvailableMaps.Cols.WIKI_ARTICLE_EN,			// 16
				AvailableMaps.Cols.WIKI_ARTICLE_DE,			// 17
				AvailableMaps.Cols.WIKI_ARTICLE_FR,			// 18
				AvailableMaps.Cols.WIKI_ARTICLE_ES,			// 19
				AvailableMaps.Cols.WIKI_ARTICLE_IT,			// 20
				AvailableMaps.Cols.WIKI_ARTICLE_LOCALIZED,	// 21
				AvailableMaps.Cols.WIKI_DOWNLOAD_SIZE_EN,	// 22
				AvailableMaps.Cols.WIKI_DOWNLOAD_SIZE_DE,	// 23
				AvailableMaps.Cols.WIKI_DOWNLOAD_SIZE_FR,	// 24
				AvailableMaps.Cols.WIKI_DOWNLOAD_SIZE_ES,	// 25
				AvailableMaps.Cols.WIKI_DOWNLOAD_SIZE_IT,	// 26
				AvailableMaps.Cols.WIKI_DOWNLOAD_SIZE_LOCALIZED,	// 27
				Shapes.Cols.SHAPE,							// 28
				BoundingBoxes.Cols.ID,						// 29
				BoundingBoxes.Cols.MIN_LAT,					// 30
				BoundingBoxes.Cols.MIN_LNG,					// 31
				BoundingBoxes.Cols.MAX_LAT,					// 32
				BoundingBoxes.Cols.MAX_LNG					// 33
			};
			
			int ID = 0;
			int NAME_EN = 1;
			int NAME_DE = 2;
			int NAME_FR = 3;
			int NAME_ES = 4;
			int NAME_IT = 5;
			int NAME_LOCALIZED = 6;
			int STATE_ID = 7;
			int CATEGORY_ID = 8;
			int PRIMARY_COUNTRY_NAME_LOCALIZED = 9;
			int DOWNLOAD_SIZE_EN = 10;
			int DOWNLOAD_SIZE_DE = 11;
			int DOWNLOAD_SIZE_FR = 12;
			int DOWNLOAD_SIZE_ES = 13;
			int DOWNLOAD_SIZE_IT = 14;
			int DOWNLOAD_SIZE_LOCALIZED = 15;
			int WIKI_ARTICLE_EN = 16;
			int WIKI_ARTICLE_DE = 17;
			int WIKI_ARTICLE_FR = 18;
			int WIKI_ARTICLE_ES = 19;
			int WIKI_ARTICLE_IT = 20;
			int WIKI_ARTICLE_LOCALIZED = 21;
			int WIKI_DOWNLOAD_SIZE_EN = 22;
			int WIKI_DOWNLOAD_SIZE_DE = 23;
			int WIKI_DOWNLOAD_SIZE_FR = 24;
			int WIKI_DOWNLOAD_SIZE_ES = 25;
			int WIKI_DOWNLOAD_SIZE_IT = 26;
			int WIKI_DOWNLOAD_SIZE_LOCALIZED = 27;
			int SHAPE = 28;
			/**
			 * BOUNDINGBOX_ID reads BOUNDING_BOXES.MAP_ID, so it holds a map id, the same value as
			 * ID when the tables are joined on it.
			 */
			int BOUNDINGBOX_ID = 29;
			int BOUNDINGBOX_MIN_LAT = 30;
			int BOUNDINGBOX_MIN_LNG = 31;
			int BOUNDINGBOX_MAX_LAT = 32;
			int BOUNDINGBOX_MAX_LNG = 33;
		}
	    
		/**
		 * Shares indices 0 to 27 with Projection, so code reading those columns works with either,
		 * but from 28 on it carries country (28 to 39), state (40 to 47) and category (48 to 59)
		 * columns instead of shape and box. The state and category ids are not repeated; read them
		 * from STATE_ID (7) and CATEGORY_ID (8).
		 */
		public interface ProjectionWithCountryStateCategory {
			String[] projection = {
				AvailableMaps.Cols.ID,						// 0
				AvailableMaps.Cols.NAME_EN,					// 1
				AvailableMaps.Cols.NAME_DE,					// 2
				AvailableMaps.Cols.NAME_FR,					// 3
				AvailableMaps.Cols.NAME_ES,					// 4
				AvailableMaps.Cols.NAME_IT,					// 5
				AvailableMaps.Cols.NAME_LOCALIZED,			// 6
				AvailableMaps.Cols.STATE_ID,				// 7
				AvailableMaps.Cols.CATEGORY_ID,				// 8
				AvailableMaps.Cols.PRIMARY_COUNTRY_NAME_LOCALIZED,	// 9
				AvailableMaps.Cols.DOWNLOAD_SIZE_EN,		// 10
				AvailableMaps.Cols.DOWNLOAD_SIZE_DE,		// 11
				AvailableMaps.Cols.DOWNLOAD_SIZE_FR,		// 12
				AvailableMaps.Cols.DOWNLOAD_SIZE_ES,		// 13
				AvailableMaps.Cols.DOWNLOAD_SIZE_IT,		// 14
				AvailableMaps.Cols.DOWNLOAD_SIZE_LOCALIZED,	// 15
				AvailableMaps.Cols.WIKI_ARTICLE_EN,			// 16
				AvailableMaps.Cols.WIKI_ARTICLE_DE,			// 17
				AvailableMaps.Cols.WIKI_ARTICLE_FR,			// 18
				AvailableMaps.Cols.WIKI_ARTICLE_ES,			// 19
				AvailableMaps.Cols.WIKI_ARTICLE_IT,			// 20
				AvailableMaps.Cols.WIKI_ARTICLE_LOCALIZED,	// 21
				AvailableMaps.Cols.WIKI_DOWNLOAD_SIZE_EN,	// 22
				AvailableMaps.Cols.WIKI_DOWNLOAD_SIZE_DE,	// 23
				AvailableMaps.Cols.WIKI_DOWNLOAD_SIZE_FR,	// 24
				AvailableMaps.Cols.WIKI_DOWNLOAD_SIZE_ES,	// 25
				AvailableMaps.Cols.WIKI_DOWNLOAD_SIZE_IT,	// 26
				AvailableMaps.Cols.WIKI_DOWNLOAD_SIZE_LOCALIZED,	// 27
				Countries.Cols.ID,							// 28
				Countries.Cols.NAME_EN,						// 29
				Countries.Cols.NAME_DE,						// 30
				Countries.Cols.NAME_FR,						// 31
				Countries.Cols.NAME_ES,						// 32
				Countries.Cols.NAME_IT,						// 33
				Countries.Cols.NAME_LOCALIZED,				// 34
				Countries.Cols.ISO_CODE,					// 35
				Countries.Cols.ADDRESS_FORMAT,				// 36
				Countries.Cols.ADDRESS_POSITION,			// 37
				Countries.Cols.CONTINENT1,					// 38
				Countries.Cols.CONTINENT2,					// 39
				States.Cols.COUNTRY_ID,						// 40
				States.Cols.ABBREVIATION,					// 41
				States.Cols.NAME_EN,						// 42
				States.Cols.NAME_DE,						// 43
				States.Cols.NAME_FR,						// 44
				States.Cols.NAME_ES,						// 45
				States.Cols.NAME_IT,						// 46
				States.Cols.NAME_LOCALIZED,					// 47
				Categories.Cols.NAME_EN,					// 48
				Categories.Cols.NAME_DE,					// 49
				Categories.Cols.NAME_FR,					// 50
				Categories.Cols.NAME_ES,					// 51
				Categories.Cols.NAME_IT,					// 52
				Categories.Cols.NAME_LOCALIZED,				// 53
				Categories.Cols.NAME_EN_SINGULAR,			// 54
				Categories.Cols.NAME_DE_SINGULAR,			// 55
				Categories.Cols.NAME_FR_SINGULAR,			// 56
				Categories.Cols.NAME_ES_SINGULAR,			// 57
				Categories.Cols.NAME_IT_SINGULAR,			// 58
				Categories.Cols.NAME_LOCALIZED_SINGULAR		// 59
			};
			
			int ID = 0;
			int NAME_EN = 1;
			int NAME_DE = 2;
			int NAME_FR = 3;
			int NAME_ES = 4;
			int NAME_IT = 5;
			int NAME_LOCALIZED = 6;
			int STATE_ID = 7;
			int CATEGORY_ID = 8;
			int PRIMARY_COUNTRY_NAME_LOCALIZED = 9;
			int DOWNLOAD_SIZE_EN = 10;
			int DOWNLOAD_SIZE_DE = 11;
			int DOWNLOAD_SIZE_FR = 12;
			int DOWNLOAD_SIZE_ES = 13;
			int DOWNLOAD_SIZE_IT = 14;
			int DOWNLOAD_SIZE_LOCALIZED = 15;
			int WIKI_ARTICLE_EN = 16;
			int WIKI_ARTICLE_DE = 17;
			int WIKI_ARTICLE_FR = 18;
			int WIKI_ARTICLE_ES = 19;
			int WIKI_ARTICLE_IT = 20;
			int WIKI_ARTICLE_LOCALIZED = 21;
			int WIKI_DOWNLOAD_SIZE_EN = 22;
			int WIKI_DOWNLOAD_SIZE_DE = 23;
			int WIKI_DOWNLOAD_SIZE_FR = 24;
			int WIKI_DOWNLOAD_SIZE_ES = 25;
			int WIKI_DOWNLOAD_SIZE_IT = 26;
			int WIKI_DOWNLOAD_SIZE_LOCALIZED = 27;
			/**
			 * Index 28 is COUNTRY_ID here but SHAPE in Projection, so the two sets of constants
			 * must not be mixed on one cursor.
			 */
			int COUNTRY_ID = 28;
			int COUNTRY_NAME_EN = 29;
			int COUNTRY_NAME_DE = 30;
			int COUNTRY_NAME_FR = 31;
			int COUNTRY_NAME_ES = 32;
			int COUNTRY_NAME_IT = 33;
			int COUNTRY_NAME_LOCALIZED = 34;
			int COUNTRY_ISO_CODE = 35;
			int COUNTRY_ADDRESS_FORMAT = 36;
			int COUNTRY_ADDRESS_POSITION = 37;
			int COUNTRY_CONTINENT1 = 38;
			int COUNTRY_CONTINENT2 = 39;
			int STATE_COUNTRY_ID = 40;
			int STATE_ABBREVIATION = 41;
			int STATE_NAME_EN = 42;
			int STATE_NAME_DE = 43;
			int STATE_NAME_FR = 44;
			int STATE_NAME_ES = 45;
			int STATE_NAME_IT = 46;
			int STATE_NAME_LOCALIZED = 47;
			int CATEGORY_NAME_EN = 48;
			int CATEGORY_NAME_DE = 49;
			int CATEGORY_NAME_FR = 50;
			int CATEGORY_NAME_ES = 51;
			int CATEGORY_NAME_IT = 52;
			int CATEGORY_NAME_LOCALIZED = 53;
			int CATEGORY_NAME_EN_SINGULAR = 54;
			int CATEGORY_NAME_DE_SINGULAR = 55;
			int CATEGORY_NAME_FR_SINGULAR = 56;
			int CATEGORY_NAME_ES_SINGULAR = 57;
			int CATEGORY_NAME_IT_SINGULAR = 58;
			int CATEGORY_NAME_LOCALIZED_SINGULAR = 59;
		}
	}
	
	
	
	/**
	 * Shape contract with list and item paths; its ID column is SHAPES.MAP_ID.
	 */
	public static class Shapes {
		static final String TABLE = "SHAPES";
		
		/**
		 * Tokens 600 and 601.
		 */
		static final int TOKEN = 600;
		static final int TOKEN_ID = 601;
		
		static final String PATH = "shapes";
		static final String PATH_ID = "shapes/#";
		
		
		private static Uri contentUri;
		private static String contentType;
		private static String contentTypeItem;
		
		/**
		 * Base URI plus "shapes"; package-private, with buildUri as the public entry.
		 */
		static synchronized Uri getContentUri() {
			if (contentUri == null) {
				contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
			}
			return contentUri;
		}
		
		static synchronized String getContentType() {
			if (contentType == null) {
				contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + getContentAuthority() + "." + "shapes";
			}
			return contentType;
		}
		
		static synchronized String getContentTypeItem() {
			if (contentTypeItem == null) {
				contentTypeItem = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + getContentAuthority() + "." + "shapes";
			}
			return contentTypeItem;
		}
		
		/**
		 * buildUri(9) gives shapes/9, token 601, read back by getId from segment 1.
		 */
		public static Uri buildUri(int id) {
			return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
		}
		
		/**
		 * Segment 1; on the bare shapes URI get(1) throws IndexOutOfBoundsException.
		 */
		public static int getId(Uri uri) {
			return Integer.valueOf(uri.getPathSegments().get(1));
		}
		
		
		
		/**
		 * SHAPE is the column that AvailableMaps.Projection also pulls in at index 28.
		 */
		public interface Cols {
			String ID = Shapes.TABLE + ".MAP_ID";
			String SHAPE = Shapes.TABLE + ".SHAPE";
		}
		
		public interface Projection {
			String[] projection = {
				Shapes.Cols.ID,		// 0
				Shapes.Cols.SHAPE	// 1
			};
			
			int ID = 0;
			int SHAPE = 1;
		}
	}
	
	
	
	/**
	 * Bounding-box contract. Unlike the tables above it defines a directory MIME type only, with
	 * no single-item type.
	 */
	public static class BoundingBoxes {
		static final String TABLE = "BOUNDING_BOXES";
		
		/**
		 * Tokens 700 and 701.
		 */
		static final int TOKEN = 700;
		static final int TOKEN_ID = 701;
		
		static final String PATH = "boundingboxes";
		static final String PATH_ID = "boundingboxes/#";
		
		
		
		private static Uri contentUri;
		private static String contentType;
		
		/**
		 * Base URI plus "boundingboxes", cached under the BoundingBoxes class lock.
		 */
		static synchronized Uri getContentUri() {
			if (contentUri == null) {
				contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
			}
			return contentUri;
		}
	    
	    static synchronized String getContentType() {
	        if (contentType == null) {
	        	contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + getContentAuthority() + "." + "boundingboxes";
	        }
	        return contentType;
	    }
	    
		/**
		 * buildUri(9) gives boundingboxes/9, token 701.
		 */
		public static Uri buildUri(int id) {
			return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
		}
		
		/**
		 * Segment 1; on the bare boundingboxes URI get(1) throws IndexOutOfBoundsException.
		 */
		public static int getId(Uri uri) {
			return Integer.valueOf(uri.getPathSegments().get(1));
		}
		
		
		
		/**
		 * ID is again the MAP_ID column; the four coordinate columns are the ones
		 * AvailableMaps.Projection reads at 30 to 33.
		 */
		public interface Cols {
			String ID = BoundingBoxes.TABLE + ".MAP_ID";
			String MIN_LAT = BoundingBoxes.TABLE + ".MIN_LAT";
			String MIN_LNG = BoundingBoxes.TABLE + ".MIN_LNG";
			String MAX_LAT = BoundingBoxes.TABLE + ".MAX_LAT";
			String MAX_LNG = BoundingBoxes.TABLE + ".MAX_LNG";
		}
		
		/**
		 * Five columns: id at 0, then min lat, min lng, max lat, max lng at 1 to 4.
		 */
		public interface Projection {
			String[] projection = {
				BoundingBoxes.Cols.ID,		// 0
				BoundingBoxes.Cols.MIN_LAT,	// 1
				BoundingBoxes.Cols.MIN_LNG,	// 2
				BoundingBoxes.Cols.MAX_LAT,	// 3
				BoundingBoxes.Cols.MAX_LNG	// 4
			};
			
			int ID = 0;
			int MIN_LAT = 1;
			int MIN_LNG = 2;
			int MAX_LAT = 3;
			int MAX_LNG = 4;
		}
	}
	
	
	
	/**
	 * Link table of covered and covering map ids. Its item path takes the covered map id, while
	 * the token for that path is named for covering maps.
	 */
	public static class MapCoversMap {
		static final String TABLE = "MAP_COVERS_MAP";
		
		/**
		 * Tokens 800 and 801 for the list and the per-covered-map path.
		 */
		static final int TOKEN = 800;
		static final int TOKEN_COVERING_MAPS = 801;
		
		static final String PATH = "mapcoversmap";
		static final String PATH_COVERING_MAPS = "mapcoversmap/#";
		
		
		
		private static Uri contentUri;
		private static String contentType;
		
		/**
		 * Base URI plus "mapcoversmap"; like the bounding boxes it has only a directory MIME type.
		 */
		static synchronized Uri getContentUri() {
			if (contentUri == null) {
				contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
			}
			return contentUri;
		}
		
		static synchronized String getContentType() {
			if (contentType == null) {
				contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + getContentAuthority() + "." + "mapcoversmap";
			}
			return contentType;
		}
		
		/**
		 * buildUriForCoveredMapId(9) gives mapcoversmap/9, which the matcher maps to
		 * TOKEN_COVERING_MAPS (801), and getCoveredMapId reads the 9 back from segment 1.
		 */
		static Uri buildUriForCoveredMapId(int coveredMapId) {
			return getContentUri().buildUpon().appendPath(String.valueOf(coveredMapId)).build();
		}
		
		/**
		 * Segment 1; on the bare mapcoversmap URI get(1) throws IndexOutOfBoundsException, and a
		 * non-numeric segment throws NumberFormatException.
		 */
		static int getCoveredMapId(Uri uri) {
			return Integer.valueOf(uri.getPathSegments().get(1));
		}
		
		
		
		public interface Cols {
			String COVERED_MAP_ID = MapCoversMap.TABLE + ".COVERED_MAP_ID";
			String COVERING_MAP_ID = MapCoversMap.TABLE + ".COVERING_MAP_ID";
		}
		
		/**
		 * Two columns: the covered map id at 0 and the covering map id at 1.
		 */
		public interface Projection {
			String[] projection = {
				MapCoversMap.Cols.COVERED_MAP_ID,	// 0
				MapCoversMap.Cols.COVERING_MAP_ID	// 1
			};
			
			int COVERED_MAP_ID = 0;
			int COVERING_MAP_ID = 1;
		}
	}
}
