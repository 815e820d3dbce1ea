/*
 * Serves read-only queries over the available-maps SQLite database through Android's
 * ContentProvider interface. A URI is matched once against the contract's UriMatcher. getType
 * turns the match code into a MIME type. query passes the code to buildExpandedSelection, which
 * chooses a table or join clause, adds id filters read from the URI, and attaches localized-name
 * columns through the mapMetaColumns helpers. The caller's own selection is then added, and the
 * builder runs against a readable database from the helper created in onCreate; insert, update and
 * delete change nothing.
 */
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

	/**
	 * Created once in onCreate and shared by every query; query reaches it only through
	 * getReadableDatabase, so a failed open gets one retry.
	 */
	private AvailableMapsDatabase mOpenHelper;

	/**
	 * Only the helper object is built here and no database is opened, so the first open happens
	 * inside the first query call; returning true reports that the provider loaded.
	 */
	@Override
	public boolean onCreate() {
		final Context context = getContext();
		mOpenHelper = new com.elbedor.android.lib.maps.AvailableMapsDatabase(
				context);
		return true;
	}

	/**
	 * The bounding box item and the map-covers-map tokens return list content types rather than item types.
	 */
	@Override
	public String getType(Uri uri) {
		// The cases are the match codes of the contract's UriMatcher
		final int match = AvailableMapsContract.getUriMatcher().match(uri);
		// Nested paths report the type of the last resource in the path, so
		// Continents.TOKEN_COUNTRIES_STATES gives the States list type and
		// Countries.TOKEN_CATEGORIES_AVAILABLE_MAPS gives the AvailableMaps list type.
		switch (match) {
			case AvailableMapsContract.Categories.TOKEN:
				return AvailableMapsContract.Categories.getContentType();
			case AvailableMapsContract.Categories.TOKEN_ID:
				return AvailableMapsContract.Categories.getContentTypeItem();

			case AvailableMapsContract.Shapes.TOKEN:
				return AvailableMapsContract.Shapes.getContentType();
			case AvailableMapsContract.Shapes.TOKEN_ID:
				return AvailableMapsContract.Shapes.getContentTypeItem();

			case AvailableMapsContract.BoundingBoxes.TOKEN:
				return AvailableMapsContract.BoundingBoxes.getContentType();
			case AvailableMapsContract.BoundingBoxes.TOKEN_ID:
				return AvailableMapsContract.BoundingBoxes.getContentType();

			case AvailableMapsContract.MapCoversMap.TOKEN:
				return AvailableMapsContract.MapCoversMap.getContentType();
			case AvailableMapsContract.MapCoversMap.TOKEN_COVERING_MAPS:
				return AvailableMapsContract.AvailableMaps.getContentType();

			case AvailableMapsContract.Continents.TOKEN:
				return AvailableMapsContract.Continents.getContentType();
			case AvailableMapsContract.Continents.TOKEN_ID:
				return AvailableMapsContract.Continents.getContentTypeItem();
			case AvailableMapsContract.Continents.TOKEN_COUNTRIES:
				return AvailableMapsContract.Countries.getContentType();
			case AvailableMapsContract.Continents.TOKEN_COUNTRIES_AVAILABLE_MAPS:
				return AvailableMapsContract.AvailableMaps.getContentType();
			case AvailableMapsContract.Continents.TOKEN_COUNTRIES_CATEGORIES:
				return AvailableMapsContract.Categories.getContentType();
			case AvailableMapsContract.Continents.TOKEN_COUNTRIES_CATEGORIES_AVAILABLE_MAPS:
				return AvailableMapsContract.AvailableMaps.getContentType();
			case AvailableMapsContract.Continents.TOKEN_COUNTRIES_STATES:
				return AvailableMapsContract.States.getContentType();
			case AvailableMapsContract.Continents.TOKEN_COUNTRIES_STATES_AVAILABLE_MAPS:
				return AvailableMapsContract.AvailableMaps.getContentType();
			case AvailableMapsContract.Continents.TOKEN_COUNTRIES_STATES_CATEGORIES:
				return AvailableMapsContract.Categories.getContentType();
			case AvailableMapsContract.Continents.TOKEN_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS:
				return AvailableMapsContract.AvailableMaps.getContentType();

			case AvailableMapsContract.Countries.TOKEN:
				return AvailableMapsContract.Countries.getContentType();
			case AvailableMapsContract.Countries.TOKEN_ID:
				return AvailableMapsContract.Countries.getContentTypeItem();
			case AvailableMapsContract.Countries.TOKEN_AVAILABLE_MAPS:
				return AvailableMapsContract.AvailableMaps.getContentType();
			case AvailableMapsContract.Countries.TOKEN_CATEGORIES:
				return AvailableMapsContract.Categories.getContentType();
			case AvailableMapsContract.Countries.TOKEN_CATEGORIES_AVAILABLE_MAPS:
				return AvailableMapsContract.AvailableMaps.getContentType();
			case AvailableMapsContract.Countries.TOKEN_STATES:
				return AvailableMapsContract.States.getContentType();

			case AvailableMapsContract.States.TOKEN:
				return AvailableMapsContract.States.getContentType();
			case AvailableMapsContract.States.TOKEN_ID:
				return AvailableMapsContract.States.getContentTypeItem();
			case AvailableMapsContract.States.TOKEN_AVAILABLE_MAPS:
				return AvailableMapsContract.AvailableMaps.getContentType();
			case AvailableMapsContract.States.TOKEN_CATEGORIES:
				return AvailableMapsContract.Categories.getContentType();
			case AvailableMapsContract.States.TOKEN_CATEGORIES_AVAILABLE_MAPS:
				return AvailableMapsContract.AvailableMaps.getContentType();

			case AvailableMapsContract.AvailableMaps.TOKEN:
				return AvailableMapsContract.AvailableMaps.getContentType();
			case AvailableMapsContract.AvailableMaps.TOKEN_ID:
				return AvailableMapsContract.AvailableMaps.getContentTypeItem();
			case AvailableMapsContract.AvailableMaps.TOKEN_COUNTRIES:
				return AvailableMapsContract.Countries.getContentType();
			case AvailableMapsContract.AvailableMaps.TOKEN_STATES:
				return AvailableMapsContract.States.getContentType();
			case AvailableMapsContract.AvailableMaps.TOKEN_CATEGORIES:
				return AvailableMapsContract.Categories.getContentType();

			// A URI the matcher does not recognize ends here and throws instead of returning null,
			// so callers get an exception for any path the contract does not define.
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	/**
	 * Opens the database for reading; if the first attempt throws SQLiteException, the helper's
	 * reset is called and the open is tried once more, and an exception from that second attempt
	 * goes up to the caller of query.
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

	/**
	 * Resolves the URI into a SelectionBuilder, adds the caller's selection and arguments after
	 * the filters taken from the URI, and runs it with the caller's projection and sort order.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Only the URI and the projection are logged; the selection and its arguments are not.
		Logger.v("query(uri=" + uri + ", proj=" + Arrays.toString(projection)
				+ ")");
		final SQLiteDatabase db = getReadableDatabase();

		// Matched once and reused both for the duplicate decision below and for the builder
		// switch, so both see the same code.
		int urimatch = AvailableMapsContract.getUriMatcher().match(uri);
		// These four codes are the category lists of a country or state, built by joining maps to
		// categories, so a category appears once per matching map; three maps in one category give
		// three equal rows before duplicates are dropped.
		if (urimatch != AvailableMapsContract.Continents.TOKEN_COUNTRIES_CATEGORIES
				&& urimatch != AvailableMapsContract.Continents.TOKEN_COUNTRIES_STATES_CATEGORIES
				&& urimatch != AvailableMapsContract.Countries.TOKEN_CATEGORIES
				&& urimatch != AvailableMapsContract.States.TOKEN_CATEGORIES) {
			// Every other code runs the plain query and keeps every joined row.
			return buildExpandedSelection(uri, urimatch).where(selection,
					selectionArgs).query(db, projection, sortOrder);
		}

		// Here duplicated rows must be removed
		return buildExpandedSelection(uri, urimatch).where(selection,
				selectionArgs).query(db, true, projection, null, null,
				sortOrder, null);
	}

	/**
	 * Returns a fresh builder with its table clause and URI filters set for the match code,
	 * wrapped in the mapMetaColumns helpers for each entity whose localized names the rows carry.
	 * Ids read from the URI go in as bound ? arguments through String.valueOf, never pasted into
	 * the SQL text.
	 */
	private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
		// A new builder per call keeps table and where clauses of one query from carrying into the
		// next.
		final SelectionBuilder builder = new SelectionBuilder();
		switch (match) {
			case AvailableMapsContract.Categories.TOKEN:
				return mapMetaColumnsCategories(builder.table("CATEGORIES"));
			case AvailableMapsContract.Categories.TOKEN_ID:
				// Categories are keyed by CATEGORY_ID, while the shape and bounding-box item cases
				// below filter on MAP_ID, so their item URIs carry a map id.
				return mapMetaColumnsCategories(builder.table(
						"CATEGORIES").where("CATEGORIES.CATEGORY_ID=?",
						String.valueOf(AvailableMapsContract.Categories.getId(uri))));

			case AvailableMapsContract.Shapes.TOKEN:
				return builder.table("SHAPES");
			case AvailableMapsContract.Shapes.TOKEN_ID:
				return builder.table("SHAPES").where("SHAPES.MAP_ID=?", String.valueOf(AvailableMapsContract.Shapes.getId(uri)));

			case AvailableMapsContract.BoundingBoxes.TOKEN:
				return builder.table("BOUNDING_BOXES");
			case AvailableMapsContract.BoundingBoxes.TOKEN_ID:
				return builder.table("BOUNDING_BOXES").where("BOUNDING_BOXES.MAP_ID=?", String.valueOf(AvailableMapsContract.BoundingBoxes.getId(uri)));

			case AvailableMapsContract.MapCoversMap.TOKEN:
				return builder.table("MAP_COVERS_MAP");
			case AvailableMapsContract.MapCoversMap.TOKEN_COVERING_MAPS:
				// Lists the maps that cover a given map: MAP_COVERS_MAP rows for the covered id
				// join MAPS through COVERING_MAP_ID, then shapes and bounding boxes, so each row
				// describes a covering map; if map 7 is covered by maps 2 and 9, the URI for 7
				// yields rows for 2 and 9.
				return mapMetaColumnsAvailableMaps(builder
						.table("MAP_COVERS_MAP"
						+ " left outer join "
						+ "MAPS on MAP_COVERS_MAP.COVERING_MAP_ID = MAPS.MAP_ID"
						+ " left outer join "
						+ "SHAPES on MAPS.MAP_ID = SHAPES.MAP_ID"
						+ " left outer join "
						+ "BOUNDING_BOXES on MAPS.MAP_ID = BOUNDING_BOXES.MAP_ID").
						where("MAP_COVERS_MAP.COVERED_MAP_ID=?", String.valueOf(AvailableMapsContract.MapCoversMap.getCoveredMapId(uri))));

			case AvailableMapsContract.Continents.TOKEN:
				return mapMetaColumnsContinents(builder.table("CONTINENTS"));
			case AvailableMapsContract.Continents.TOKEN_ID:
				return mapMetaColumnsContinents(builder.table("CONTINENTS")
				.where("CONTINENTS.CONTINENT_ID=?", String.valueOf(AvailableMapsContract.Continents.getId(uri))));
			// The join accepts either continent column, so a country whose continent1 is 3 and
			// continent2 is 5 is listed under continent 3 and under continent 5.
			case AvailableMapsContract.Continents.TOKEN_COUNTRIES:
				return mapMetaColumnsCountries(builder
						.table("CONTINENTS left outer join COUNTRIES on CONTINENTS.CONTINENT_ID = COUNTRIES.continent1 or CONTINENTS.CONTINENT_ID = COUNTRIES.continent2")
						.where("CONTINENTS.CONTINENT_ID=?", String.valueOf(AvailableMapsContract.Continents.getId(uri))));
			// The continent cases from TOKEN_COUNTRIES_AVAILABLE_MAPS on take the country, state and category ids from the continent path.
			// The join clause brings in countries, states and categories so their localized names
			// can be mapped next to the map columns.
			case AvailableMapsContract.Continents.TOKEN_COUNTRIES_AVAILABLE_MAPS: {
				final String tableClause = "MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID"
					+ " left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID"
					+ " left outer join STATES on MAPS.STATE_ID = STATES.STATE_ID_NUMERICAL"
					+ " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID";
				// Innermost first: availableMapsOfCountry sets the table, the country filter and
				// the map columns, then the category, state and country localized columns are
				// added outward.
				return mapMetaColumnsCountries(mapMetaColumnsStates(mapMetaColumnsCategories(availableMapsOfCountry(builder, tableClause, 
						AvailableMapsContract.Continents.getCountryId(uri)))));
			}
			case AvailableMapsContract.Continents.TOKEN_COUNTRIES_CATEGORIES:
				// Uses the country id from the continent path, so the rows equal those of
				// Countries.TOKEN_CATEGORIES for that country, and query removes the repeated
				// categories.
				return categoriesOfCountry(builder, AvailableMapsContract.Continents.getCountryId(uri));
			case AvailableMapsContract.Continents.TOKEN_COUNTRIES_CATEGORIES_AVAILABLE_MAPS: {
				final String tableClause = "MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID"
					+ " left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID"
					+ " left outer join STATES on MAPS.STATE_ID = STATES.STATE_ID_NUMERICAL"
					+ " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID";
				return mapMetaColumnsCountries(mapMetaColumnsStates(mapMetaColumnsCategories(availableMapsOfCountryAndCategory(builder, tableClause, 
						AvailableMapsContract.Continents.getCountryId(uri),
						AvailableMapsContract.Continents.getCategoryId(uri)))));
			}
			case AvailableMapsContract.Continents.TOKEN_COUNTRIES_STATES:
				// Uses the country id from the continent path with the same inner join as
				// Countries.TOKEN_STATES.
				return statesOfCountry(builder, AvailableMapsContract.Continents.getCountryId(uri));
			case AvailableMapsContract.Continents.TOKEN_COUNTRIES_STATES_AVAILABLE_MAPS: {
				final String tableClause = "MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID"
					+ " left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID"
					+ " left outer join STATES on MAPS.STATE_ID = STATES.STATE_ID_NUMERICAL"
					+ " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID";
				// Only the state id from the path filters these rows; the join still brings in
				// countries and categories for their localized columns.
				return mapMetaColumnsCountries(mapMetaColumnsStates(mapMetaColumnsCategories(availableMapsOfState(builder, tableClause, 
						AvailableMapsContract.Continents.getStateId(uri)))));
			}
			case AvailableMapsContract.Continents.TOKEN_COUNTRIES_STATES_CATEGORIES:
				// Same category list as States.TOKEN_CATEGORIES for the state id taken from the
				// continent path.
				return categoriesOfState(builder, AvailableMapsContract.Continents.getStateId(uri));
			case AvailableMapsContract.Continents.TOKEN_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS: {
				final String tableClause = "MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID"
					+ " left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID"
					+ " left outer join STATES on MAPS.STATE_ID = STATES.STATE_ID_NUMERICAL"
					+ " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID";
				// Both the state id and the category id from the continent path filter the rows,
				// combined with the same four-table join as the other continent map cases.
				return mapMetaColumnsCountries(mapMetaColumnsStates(mapMetaColumnsCategories(availableMapsOfStateAndCategory(builder, tableClause, 
						AvailableMapsContract.Continents.getStateId(uri),
						AvailableMapsContract.Continents.getCategoryId(uri)))));
			}
				
			case AvailableMapsContract.Countries.TOKEN:
				return mapMetaColumnsCountries(builder.table("COUNTRIES"));
			case AvailableMapsContract.Countries.TOKEN_ID:
				return mapMetaColumnsCountries(builder.table("COUNTRIES")
				.where("COUNTRIES.COUNTRY_ID=?",
						String.valueOf(AvailableMapsContract.Countries.getId(uri))));
			case AvailableMapsContract.Countries.TOKEN_AVAILABLE_MAPS:
				// Only MAPS_COUNTRIES and COUNTRIES are joined, enough for the
				// COUNTRIES.COUNTRY_ID filter in availableMapsOfCountry; unlike the continent
				// variant no state or category localized columns are mapped.
				return availableMapsOfCountry(builder, 
						"MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID"
						+ " left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID",
						AvailableMapsContract.Countries.getId(uri));
			case AvailableMapsContract.Countries.TOKEN_CATEGORIES:
				return categoriesOfCountry(builder, AvailableMapsContract.Countries.getId(uri));
			case AvailableMapsContract.Countries.TOKEN_CATEGORIES_AVAILABLE_MAPS:
				// CATEGORIES is joined as well because availableMapsOfCountryAndCategory filters
				// on CATEGORIES.CATEGORY_ID in addition to COUNTRIES.COUNTRY_ID.
				return availableMapsOfCountryAndCategory(builder, 
						"MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID"
						+ " left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID"
						+ " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID",
						AvailableMapsContract.Countries.getId(uri), AvailableMapsContract.Countries.getCategoryId(uri));
			case AvailableMapsContract.Countries.TOKEN_STATES:
				return statesOfCountry(builder, AvailableMapsContract.Countries.getId(uri));
				
			case AvailableMapsContract.States.TOKEN:
				return mapMetaColumnsStates(builder.table("STATES"));
			case AvailableMapsContract.States.TOKEN_ID:
				// States are looked up by STATE_ID_NUMERICAL, the same column that MAPS.STATE_ID
				// joins to in every state case.
				return mapMetaColumnsStates(builder.table("STATES")
				.where("STATES.STATE_ID_NUMERICAL=?",
						String.valueOf(AvailableMapsContract.States.getId(uri))));
			case AvailableMapsContract.States.TOKEN_AVAILABLE_MAPS:
				// The join starts from STATES so that the STATES.STATE_ID_NUMERICAL filter in
				// availableMapsOfState has its table; maps are matched to the state through
				// MAPS.STATE_ID.
				return availableMapsOfState(builder, 
						"STATES left outer join MAPS on STATES.STATE_ID_NUMERICAL = MAPS.STATE_ID",
						AvailableMapsContract.States.getId(uri));
			case AvailableMapsContract.States.TOKEN_CATEGORIES:
				return categoriesOfState(builder, AvailableMapsContract.States.getId(uri));
			case AvailableMapsContract.States.TOKEN_CATEGORIES_AVAILABLE_MAPS:
				// CATEGORIES is joined because availableMapsOfStateAndCategory filters on
				// CATEGORIES.CATEGORY_ID as well as the state id.
				return availableMapsOfStateAndCategory(builder, 
						"STATES left outer join MAPS on STATES.STATE_ID_NUMERICAL = MAPS.STATE_ID"
						+ " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID",
						AvailableMapsContract.States.getId(uri), AvailableMapsContract.States.getCategoryId(uri));
				
			case AvailableMapsContract.AvailableMaps.TOKEN:
				// Each map row is joined with its shape and bounding box by MAP_ID; the left outer
				// joins keep maps that lack either one, with those columns null.
				return mapMetaColumnsAvailableMaps(builder
						.table("MAPS left outer join SHAPES on MAPS.MAP_ID = SHAPES.MAP_ID"
								+ " left outer join " + "BOUNDING_BOXES on MAPS.MAP_ID = BOUNDING_BOXES.MAP_ID"));
			case AvailableMapsContract.AvailableMaps.TOKEN_ID:
				return mapMetaColumnsAvailableMaps(builder
						.table("MAPS left outer join SHAPES on MAPS.MAP_ID = SHAPES.MAP_ID"
								+ " left outer join " + "BOUNDING_BOXES on MAPS.MAP_ID = BOUNDING_BOXES.MAP_ID")
						.where("MAPS.MAP_ID=?", String.valueOf(AvailableMapsContract.AvailableMaps.getId(uri))));
			case AvailableMapsContract.AvailableMaps.TOKEN_COUNTRIES:
				// The null check drops the single row a left join yields for a map with no
				// MAPS_COUNTRIES entry; map 4 linked to countries 10 and 11 gives two rows, while
				// a map with no links gives an empty cursor instead of one row of nulls.
				return mapMetaColumnsCountries(builder
						.table("MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID"
								+ " left outer join " + "COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID")
						.where("MAPS.MAP_ID=?", String.valueOf(AvailableMapsContract.AvailableMaps.getId(uri)))
						.where("COUNTRIES.COUNTRY_ID is not null"));
			case AvailableMapsContract.AvailableMaps.TOKEN_STATES:
				// Same null filter as the countries case: a map whose STATE_ID matches no STATES
				// row yields no rows.
				return mapMetaColumnsStates(builder
						.table("MAPS left outer join STATES on MAPS.STATE_ID = STATES.STATE_ID_NUMERICAL")
						.where("MAPS.MAP_ID=?", String.valueOf(AvailableMapsContract.AvailableMaps.getId(uri)))
						.where("STATES.STATE_ID_NUMERICAL is not null"));
			case AvailableMapsContract.AvailableMaps.TOKEN_CATEGORIES:
				// Same null filter again: a map whose CATEGORY_ID matches no CATEGORIES row yields
				// no rows.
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
	 * The caller supplies the table clause, which must contain COUNTRIES because the filter names
	 * COUNTRIES.COUNTRY_ID.
	 */
	private SelectionBuilder availableMapsOfCountry(SelectionBuilder builder, String mapsTable, int countryId) {
		return mapMetaColumnsAvailableMaps(builder.table(mapsTable).where("COUNTRIES.COUNTRY_ID=?", String.valueOf(countryId)));
	}
	
	/**
	 * Yields one row per map of the country joined to that map's category, which is why query
	 * removes duplicates for the category codes.
	 */
	private SelectionBuilder categoriesOfCountry(SelectionBuilder builder, int countryId) {		
		String tableClause = "MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID"
			+ " left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID"
			+ " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID";
		return mapMetaColumnsCategories(builder.table(tableClause).where("COUNTRIES.COUNTRY_ID=?", String.valueOf(countryId)));
	}
	
	/**
	 * Both filters apply together, so a row needs a map linked to the country that also has the
	 * category; the caller's clause must join COUNTRIES and CATEGORIES.
	 */
	private SelectionBuilder availableMapsOfCountryAndCategory(SelectionBuilder builder, 
			String rawTableClause, int countryId, int categoryId) {
		return mapMetaColumnsAvailableMaps(builder
				.table(rawTableClause)
				.where("COUNTRIES.COUNTRY_ID=?", String.valueOf(countryId))
				.where("CATEGORIES.CATEGORY_ID=?", String.valueOf(categoryId)));
	}
	
	/**
	 * An inner join, so a country without states gives no rows rather than a row of nulls; states
	 * link to countries through STATES.COUNTRY_ID.
	 */
	private SelectionBuilder statesOfCountry(SelectionBuilder builder, int countryId) {
		return mapMetaColumnsStates(builder.table("COUNTRIES inner join STATES on COUNTRIES.COUNTRY_ID = STATES.COUNTRY_ID")
						.where("COUNTRIES.COUNTRY_ID=?", String.valueOf(countryId)));
	}

	/**
	 * The caller's clause must contain STATES because the filter names STATES.STATE_ID_NUMERICAL.
	 */
	private SelectionBuilder availableMapsOfState(SelectionBuilder builder, String mapsTable, int stateId) {
		return mapMetaColumnsAvailableMaps(builder.table(mapsTable).where("STATES.STATE_ID_NUMERICAL=?", String.valueOf(stateId)));
	}
	
	/**
	 * Mirrors categoriesOfCountry for a state: maps link to the state through MAPS.STATE_ID, one
	 * row is produced per map, and query collapses the repeated categories.
	 */
	private SelectionBuilder categoriesOfState(SelectionBuilder builder, int stateId) {
		String tableClause = "STATES left outer join MAPS on STATES.STATE_ID_NUMERICAL = MAPS.STATE_ID"
			+ " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID";
		return mapMetaColumnsCategories(builder.table(tableClause).where("STATES.STATE_ID_NUMERICAL=?", String.valueOf(stateId)));
	}
	
	/**
	 * Both the state filter and the category filter apply, and the caller's clause must join
	 * STATES and CATEGORIES for them to resolve.
	 */
	private SelectionBuilder availableMapsOfStateAndCategory(SelectionBuilder builder, 
			String rawTableClause, int stateId, int categoryId) {
		return mapMetaColumnsAvailableMaps(builder
				.table(rawTableClause)
				.where("STATES.STATE_ID_NUMERICAL=?", String.valueOf(stateId))
				.where("CATEGORIES.CATEGORY_ID=?", String.valueOf(categoryId)));
	}

	/**
	 * Each of these helpers registers a fixed column name with the SQL clause the contract
	 * supplies for localized text, so every branch that returns an entity exposes the same names.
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
	 * Categories get two localized entries, the plain name and the singular name, each from its
	 * own contract clause.
	 */
	private SelectionBuilder mapMetaColumnsCategories(SelectionBuilder builder) {
		return builder.map("CATEGORIES_name_localized", AvailableMapsContract.Categories.getLocalizedNameClause())
			.map("CATEGORIES_name_localized_singular", 
					AvailableMapsContract.Categories.getLocalizedSingularNameClause());
	}

	/**
	 * Five entries are registered; four come from the contract, while the primary country name
	 * comes from a sub-select defined on the database class.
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
	 * Returns null instead of a new row URI, so a caller sees that no row was inserted.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserting is not supported, database is only read from
		return null;
	}

	/**
	 * Returns zero rows affected whatever the arguments, and the database is never touched.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Updating is not supported, database is only read from
		return 0;
	}

	/**
	 * Returns zero rows deleted whatever the arguments, matching update.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deleting is not supported, database is only read from
		return 0;
	}
}
