package com.elbedor.android.lib.maps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.db.util.SelectionBuilder;

import java.util.Arrays;

/**
 * A content provider for querying the available maps database w/ sqlite.
 * 
 */
public class AvailableMapsProvider extends ContentProvider {

	private AvailableMapsDatabase mOpenHelper;

	/**
	 * Only creates the helper here; the database is first opened on the first query.
	 */
	@Override
	public boolean onCreate() {
		final Context context = getContext();
		mOpenHelper = new com.elbedor.android.lib.maps.AvailableMapsDatabase(
				context);
		return true;
	}

	/**
	 * Match codes 701, 800 and 801 return list content types rather than item types.
	 */
	@Override
	public String getType(Uri uri) {
		// The cases are the match codes of the contract's UriMatcher
		final int match = AvailableMapsContract.getUriMatcher().match(uri);
		switch (match) {
			case 400:
				return AvailableMapsContract.Categories.getContentType();
			case 401:
				return AvailableMapsContract.Categories.getContentTypeItem();

			case 600:
				return AvailableMapsContract.Shapes.getContentType();
			case 601:
				return AvailableMapsContract.Shapes.getContentTypeItem();

			case 700:
				return AvailableMapsContract.BoundingBoxes.getContentType();
			case 701:
				return AvailableMapsContract.BoundingBoxes.getContentType();

			case 800:
				return AvailableMapsContract.MapCoversMap.getContentType();
			case 801:
				return AvailableMapsContract.AvailableMaps.getContentType();

			case 100:
				return AvailableMapsContract.Continents.getContentType();
			case 101:
				return AvailableMapsContract.Continents.getContentTypeItem();
			case 102:
				return AvailableMapsContract.Countries.getContentType();
			case 103:
				return AvailableMapsContract.AvailableMaps.getContentType();
			case 104:
				return AvailableMapsContract.Categories.getContentType();
			case 105:
				return AvailableMapsContract.AvailableMaps.getContentType();
			case 106:
				return AvailableMapsContract.States.getContentType();
			case 107:
				return AvailableMapsContract.AvailableMaps.getContentType();
			case 108:
				return AvailableMapsContract.Categories.getContentType();
			case 109:
				return AvailableMapsContract.AvailableMaps.getContentType();

			case 200:
				return AvailableMapsContract.Countries.getContentType();
			case 201:
				return AvailableMapsContract.Countries.getContentTypeItem();
			case 202:
				return AvailableMapsContract.AvailableMaps.getContentType();
			case 203:
				return AvailableMapsContract.Categories.getContentType();
			case 204:
				return AvailableMapsContract.AvailableMaps.getContentType();
			case 205:
				return AvailableMapsContract.States.getContentType();

			case 300:
				return AvailableMapsContract.States.getContentType();
			case 301:
				return AvailableMapsContract.States.getContentTypeItem();
			case 302:
				return AvailableMapsContract.AvailableMaps.getContentType();
			case 303:
				return AvailableMapsContract.Categories.getContentType();
			case 304:
				return AvailableMapsContract.AvailableMaps.getContentType();

			case 500:
				return AvailableMapsContract.AvailableMaps.getContentType();
			case 501:
				return AvailableMapsContract.AvailableMaps.getContentTypeItem();
			case 502:
				return AvailableMapsContract.Countries.getContentType();
			case 503:
				return AvailableMapsContract.States.getContentType();
			case 504:
				return AvailableMapsContract.Categories.getContentType();

			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	/**
	 * Opening the helper can fail on a broken database file; on SQLiteException the helper is
	 * reset and opened once more, and a second failure propagates to the caller.
	 */
	private SQLiteDatabase getReadableDatabase() {
		try {
			return mOpenHelper.getReadableDatabase();
		}
		catch (SQLiteException e) {
			mOpenHelper.reset();
			return mOpenHelper.getReadableDatabase();
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Logger.v("query(uri=" + uri + ", proj=" + Arrays.toString(projection)
				+ ")");
		final SQLiteDatabase db = getReadableDatabase();

		int urimatch = AvailableMapsContract.getUriMatcher().match(uri);
		// These match codes select rows of another table through joins, so one category or state
		// can appear once per map that produced it; they go through the distinct query below.
		if (urimatch != 104
				&& urimatch != 108
				&& urimatch != 203
				&& urimatch != 303) {
			// Every other match code either reads one table, selects by key, or wants one row per
			// map, so a plain query is used without distinct.
			return buildExpandedSelection(uri, urimatch).where(selection,
					selectionArgs).query(db, projection, sortOrder);
		}

		// Here duplicated rows must be removed
		return buildExpandedSelection(uri, urimatch).where(selection,
				selectionArgs).query(db, true, projection, null, null,
				sortOrder, null);
	}

	/**
	 * Maps a URI match code to a SelectionBuilder with the table or join clause, the key selection
	 * taken from the URI and the localized virtual columns. The caller's own selection is added
	 * after this, so both are combined. Unknown codes throw UnsupportedOperationException, the
	 * same as getType.
	 */
	private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
		final SelectionBuilder builder = new SelectionBuilder();
		switch (match) {
			case 400:
				return mapMetaColumnsCategories(builder.table("CATEGORIES"));
			case 401:
				return mapMetaColumnsCategories(builder.table(
						"CATEGORIES").where("CATEGORIES.CATEGORY_ID=?",
						String.valueOf(AvailableMapsContract.Categories.getId(uri))));

			case 600:
				return builder.table("SHAPES");
			case 601:
				return builder.table("SHAPES").where("SHAPES.MAP_ID=?", String.valueOf(AvailableMapsContract.Shapes.getId(uri)));

			case 700:
				return builder.table("BOUNDING_BOXES");
			case 701:
				return builder.table("BOUNDING_BOXES").where("BOUNDING_BOXES.MAP_ID=?", String.valueOf(AvailableMapsContract.BoundingBoxes.getId(uri)));

			case 800:
				return builder.table("MAP_COVERS_MAP");
			// Maps covering the map named in the URI: each MAP_COVERS_MAP row with that covered id
			// is joined to the covering map's row, shape and bounding box. Left outer joins keep a
			// covering map even when it has no shape or box.
			case 801:
				return mapMetaColumnsAvailableMaps(builder
						.table("MAP_COVERS_MAP"
						+ " left outer join "
						+ "MAPS on MAP_COVERS_MAP.COVERING_MAP_ID = MAPS.MAP_ID"
						+ " left outer join "
						+ "SHAPES on MAPS.MAP_ID = SHAPES.MAP_ID"
						+ " left outer join "
						+ "BOUNDING_BOXES on MAPS.MAP_ID = BOUNDING_BOXES.MAP_ID").
						where("MAP_COVERS_MAP.COVERED_MAP_ID=?", String.valueOf(AvailableMapsContract.MapCoversMap.getCoveredMapId(uri))));

			case 100:
				return mapMetaColumnsContinents(builder.table("CONTINENTS"));
			case 101:
				return mapMetaColumnsContinents(builder.table("CONTINENTS")
				.where("CONTINENTS.CONTINENT_ID=?", String.valueOf(AvailableMapsContract.Continents.getId(uri))));
			// A country may belong to two continents, so the join matches on either continent1 or
			// continent2, and such a country is listed under both.
			case 102:
				return mapMetaColumnsCountries(builder
						.table("CONTINENTS left outer join COUNTRIES on CONTINENTS.CONTINENT_ID = COUNTRIES.continent1 or CONTINENTS.CONTINENT_ID = COUNTRIES.continent2")
						.where("CONTINENTS.CONTINENT_ID=?", String.valueOf(AvailableMapsContract.Continents.getId(uri))));
			// Cases 103 to 109 take the country, state and category ids from the continent path.
			// The join clause brings in countries, states and categories so their localized names
			// can be mapped next to the map columns.
			case 103: {
				final String tableClause = "MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID"
					+ " left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID"
					+ " left outer join STATES on MAPS.STATE_ID = STATES.STATE_ID_NUMERICAL"
					+ " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID";
				return mapMetaColumnsCountries(mapMetaColumnsStates(mapMetaColumnsCategories(availableMapsOfCountry(builder, tableClause, 
						AvailableMapsContract.Continents.getCountryId(uri)))));
			}
			case 104:
				return categoriesOfCountry(builder, AvailableMapsContract.Continents.getCountryId(uri));
			case 105: {
				final String tableClause = "MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID"
					+ " left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID"
					+ " left outer join STATES on MAPS.STATE_ID = STATES.STATE_ID_NUMERICAL"
					+ " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID";
				return mapMetaColumnsCountries(mapMetaColumnsStates(mapMetaColumnsCategories(availableMapsOfCountryAndCategory(builder, tableClause, 
						AvailableMapsContract.Continents.getCountryId(uri),
						AvailableMapsContract.Continents.getCategoryId(uri)))));
			}
			case 106:
				return statesOfCountry(builder, AvailableMapsContract.Continents.getCountryId(uri));
			case 107: {
				final String tableClause = "MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID"
					+ " left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID"
					+ " left outer join STATES on MAPS.STATE_ID = STATES.STATE_ID_NUMERICAL"
					+ " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID";
				return mapMetaColumnsCountries(mapMetaColumnsStates(mapMetaColumnsCategories(availableMapsOfState(builder, tableClause, 
						AvailableMapsContract.Continents.getStateId(uri)))));
			}
			case 108:
				return categoriesOfState(builder, AvailableMapsContract.Continents.getStateId(uri));
			case 109: {
				final String tableClause = "MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID"
					+ " left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID"
					+ " left outer join STATES on MAPS.STATE_ID = STATES.STATE_ID_NUMERICAL"
					+ " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID";
				return mapMetaColumnsCountries(mapMetaColumnsStates(mapMetaColumnsCategories(availableMapsOfStateAndCategory(builder, tableClause, 
						AvailableMapsContract.Continents.getStateId(uri),
						AvailableMapsContract.Continents.getCategoryId(uri)))));
			}
				
			case 200:
				return mapMetaColumnsCountries(builder.table("COUNTRIES"));
			case 201:
				return mapMetaColumnsCountries(builder.table("COUNTRIES")
				.where("COUNTRIES.COUNTRY_ID=?",
						String.valueOf(AvailableMapsContract.Countries.getId(uri))));
			// Unlike the continent path, this join has no STATES or CATEGORIES, so only the map
			// columns get localized mappings.
			case 202:
				return availableMapsOfCountry(builder, 
						"MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID"
						+ " left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID",
						AvailableMapsContract.Countries.getId(uri));
			case 203:
				return categoriesOfCountry(builder, AvailableMapsContract.Countries.getId(uri));
			case 204:
				return availableMapsOfCountryAndCategory(builder, 
						"MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID"
						+ " left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID"
						+ " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID",
						AvailableMapsContract.Countries.getId(uri), AvailableMapsContract.Countries.getCategoryId(uri));
			case 205:
				return statesOfCountry(builder, AvailableMapsContract.Countries.getId(uri));
				
			case 300:
				return mapMetaColumnsStates(builder.table("STATES"));
			case 301:
				return mapMetaColumnsStates(builder.table("STATES")
				.where("STATES.STATE_ID_NUMERICAL=?",
						String.valueOf(AvailableMapsContract.States.getId(uri))));
			// The join starts from STATES, so a state with no maps still yields one row whose map
			// columns are null.
			case 302:
				return availableMapsOfState(builder, 
						"STATES left outer join MAPS on STATES.STATE_ID_NUMERICAL = MAPS.STATE_ID",
						AvailableMapsContract.States.getId(uri));
			case 303:
				return categoriesOfState(builder, AvailableMapsContract.States.getId(uri));
			case 304:
				return availableMapsOfStateAndCategory(builder, 
						"STATES left outer join MAPS on STATES.STATE_ID_NUMERICAL = MAPS.STATE_ID"
						+ " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID",
						AvailableMapsContract.States.getId(uri), AvailableMapsContract.States.getCategoryId(uri));
				
			case 500:
				return mapMetaColumnsAvailableMaps(builder
						.table("MAPS left outer join SHAPES on MAPS.MAP_ID = SHAPES.MAP_ID"
								+ " left outer join " + "BOUNDING_BOXES on MAPS.MAP_ID = BOUNDING_BOXES.MAP_ID"));
			case 501:
				return mapMetaColumnsAvailableMaps(builder
						.table("MAPS left outer join SHAPES on MAPS.MAP_ID = SHAPES.MAP_ID"
								+ " left outer join " + "BOUNDING_BOXES on MAPS.MAP_ID = BOUNDING_BOXES.MAP_ID")
						.where("MAPS.MAP_ID=?", String.valueOf(AvailableMapsContract.AvailableMaps.getId(uri))));
			// The left outer joins also produce a row for a map with no country, state or
			// category; the "is not null" condition drops that row, so a map without any gives an
			// empty cursor rather than one row of nulls.
			case 502:
				return mapMetaColumnsCountries(builder
						.table("MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID"
								+ " left outer join " + "COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID")
						.where("MAPS.MAP_ID=?", String.valueOf(AvailableMapsContract.AvailableMaps.getId(uri)))
						.where("COUNTRIES.COUNTRY_ID is not null"));
			case 503:
				return mapMetaColumnsStates(builder
						.table("MAPS left outer join STATES on MAPS.STATE_ID = STATES.STATE_ID_NUMERICAL")
						.where("MAPS.MAP_ID=?", String.valueOf(AvailableMapsContract.AvailableMaps.getId(uri)))
						.where("STATES.STATE_ID_NUMERICAL is not null"));
			case 504:
				return mapMetaColumnsCategories(builder
						.table("MAPS left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID")
						.where("MAPS.MAP_ID=?", String.valueOf(AvailableMapsContract.AvailableMaps.getId(uri)))
						.where("CATEGORIES.CATEGORY_ID is not null"));
				
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	/**
	 * Filters on COUNTRIES.COUNTRY_ID, so the given table clause must join COUNTRIES. A map linked
	 * to a country through MAPS_COUNTRIES is returned once for each matching link row.
	 */
	private SelectionBuilder availableMapsOfCountry(SelectionBuilder builder, String mapsTable, int countryId) {
		return mapMetaColumnsAvailableMaps(builder.table(mapsTable).where("COUNTRIES.COUNTRY_ID=?", String.valueOf(countryId)));
	}
	
	/**
	 * Returns one row per map of the country with that map's category joined, so categories
	 * repeat; query() removes duplicates for the codes that come here.
	 */
	private SelectionBuilder categoriesOfCountry(SelectionBuilder builder, int countryId) {		
		String tableClause = "MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID"
			+ " left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID"
			+ " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID";
		return mapMetaColumnsCategories(builder.table(tableClause).where("COUNTRIES.COUNTRY_ID=?", String.valueOf(countryId)));
	}
	
	/**
	 * Both conditions are ANDed, so the table clause must join COUNTRIES and CATEGORIES.
	 */
	private SelectionBuilder availableMapsOfCountryAndCategory(SelectionBuilder builder, 
			String rawTableClause, int countryId, int categoryId) {
		return mapMetaColumnsAvailableMaps(builder
				.table(rawTableClause)
				.where("COUNTRIES.COUNTRY_ID=?", String.valueOf(countryId))
				.where("CATEGORIES.CATEGORY_ID=?", String.valueOf(categoryId)));
	}
	
	/**
	 * An inner join, so only countries that have states yield rows.
	 */
	private SelectionBuilder statesOfCountry(SelectionBuilder builder, int countryId) {
		return mapMetaColumnsStates(builder.table("COUNTRIES inner join STATES on COUNTRIES.COUNTRY_ID = STATES.COUNTRY_ID")
						.where("COUNTRIES.COUNTRY_ID=?", String.valueOf(countryId)));
	}

	/**
	 * Filters on STATES.STATE_ID_NUMERICAL, so the table clause must join STATES.
	 */
	private SelectionBuilder availableMapsOfState(SelectionBuilder builder, String mapsTable, int stateId) {
		return mapMetaColumnsAvailableMaps(builder.table(mapsTable).where("STATES.STATE_ID_NUMERICAL=?", String.valueOf(stateId)));
	}
	
	/**
	 * Starts from STATES, so a state with no maps yields one row with null category columns.
	 * Categories repeat once per map of the state, and query() runs this as a distinct query.
	 */
	private SelectionBuilder categoriesOfState(SelectionBuilder builder, int stateId) {
		String tableClause = "STATES left outer join MAPS on STATES.STATE_ID_NUMERICAL = MAPS.STATE_ID"
			+ " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID";
		return mapMetaColumnsCategories(builder.table(tableClause).where("STATES.STATE_ID_NUMERICAL=?", String.valueOf(stateId)));
	}
	
	/**
	 * Both conditions are ANDed, so the table clause must join STATES and CATEGORIES.
	 */
	private SelectionBuilder availableMapsOfStateAndCategory(SelectionBuilder builder, 
			String rawTableClause, int stateId, int categoryId) {
		return mapMetaColumnsAvailableMaps(builder
				.table(rawTableClause)
				.where("STATES.STATE_ID_NUMERICAL=?", String.valueOf(stateId))
				.where("CATEGORIES.CATEGORY_ID=?", String.valueOf(categoryId)));
	}

	/**
	 * The mapped names are virtual columns: a projection that asks for one gets the contract's
	 * clause in its place. The builders below follow the same pattern for their tables.
	 */
	private SelectionBuilder mapMetaColumnsContinents(SelectionBuilder builder) {
		return builder.map("CONTINENTS_name_localized", AvailableMapsContract.Continents.getLocalizedNameClause());
	}

	private SelectionBuilder mapMetaColumnsCountries(SelectionBuilder builder) {
		return builder.map("COUNTRIES_name_localized", AvailableMapsContract.Countries.getLocalizedNameClause());
	}
	
	private SelectionBuilder mapMetaColumnsStates(SelectionBuilder builder) {
		return builder.map("STATES_name_localized", AvailableMapsContract.States.getLocalizedNameClause());
	}
	
	/**
	 * Adds both the plural and the singular localized category name.
	 */
	private SelectionBuilder mapMetaColumnsCategories(SelectionBuilder builder) {
		return builder.map("CATEGORIES_name_localized", AvailableMapsContract.Categories.getLocalizedNameClause())
			.map("CATEGORIES_name_localized_singular", 
					AvailableMapsContract.Categories.getLocalizedSingularNameClause());
	}

	/**
	 * Adds the localized map name, download sizes, wiki article and the primary country name. The
	 * primary country name comes from a subselect in AvailableMapsDatabase, so it needs no join
	 * here.
	 */
	private SelectionBuilder mapMetaColumnsAvailableMaps(SelectionBuilder builder) {
		return builder.map("MAPS_name_localized", 
				AvailableMapsContract.AvailableMaps.getLocalizedNameClause())
			.map("MAPS_download_size_localized", 
					AvailableMapsContract.AvailableMaps.getLocalizedDownloadSizeColumn())
			.map("MAPS_wiki_article_localized", 
					AvailableMapsContract.AvailableMaps.getLocalizedWikiArticleColumn())
			.map("MAPS_wiki_download_size_localized", 
					AvailableMapsContract.AvailableMaps.getLocalizedWikiDownloadSizeColumn())
			.map("MAPS_primary_country_name_localized", 
					AvailableMapsDatabase.SubSelects.SELECT_PRIMARY_COUNTRY_NAME_LOCALIZED_FOR_LIST);
	}

	/**
	 * Returns null, so callers get no URI for a new row.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserting is not supported, database is only read from
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Updating is not supported, database is only read from
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deleting is not supported, database is only read from
		return 0;
	}
}
