/*
 * Builds two local Algolia index files from SQLite data: one of map objects and one of aggregated
 * boundaries. main derives the .idx, .bidx and add-on database names from the first argument and
 * deletes stale index files. It loads object-type categories from the second database into
 * CategorySingleton, then opens the map database and attaches the add-on database. Address and
 * score data are filled before the map-object index is written, because each entry reads its
 * addresses from the shared Address object and its category from the singleton. Most failures end
 * the process with a negative exit code.
 */
package com.elbedor.algolia;

import com.algolia.search.Index;
import com.algolia.search.RankingCriteria;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;
import com.elbedor.algolia.hub.ScoreHubController;
import com.elbedor.algolia.hub.UserAndRecommendations;
import com.elbedor.algolia.model.Address;
import com.elbedor.algolia.model.BoundaryIndexable;
import com.elbedor.algolia.model.BoundaryIndexableListenser;
import com.elbedor.algolia.model.CategorySingleton;
import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.algolia.model.MapObjectListener;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;

public class MMObjectMain {

	/**
	 * Handed to Index.initLibrary, which main calls before any Index is constructed.
	 */
	public static final String ALGOLIA_KEY = "YOUR_ALGOLIA_LICENSE_KEY";

	public static void main(String[] args) throws Exception {

		// Two arguments are needed: the map database path and the category database path. The
		// extension is cut at the last dot, so a map path without a dot makes substring throw.
		if (args.length < 2) {
			System.out.println("Missing argument ulmdb name (with complete path) or category_names.sqlite");
			System.exit(-1);
		}

		String ulmDBFileName = args[0];
		// Example: "/data/paris.ulmdb" gives "/data/paris", so the index files are
		// "/data/paris.idx" and "/data/paris.bidx". The add-on database is built from the full
		// name and becomes "/data/paris.ulmdbAddon".
		String fileNameWithoutExtension = ulmDBFileName.substring(0, ulmDBFileName.lastIndexOf("."));
		String idxMapFileName = fileNameWithoutExtension + ".idx";
		String addOnMapFileName = ulmDBFileName + "Addon";
		String idxBoundaryFileName = fileNameWithoutExtension + ".bidx";
		String categoryFileName = args[1];

		Index.initLibrary(ALGOLIA_KEY);

		// Any existing index file is deleted before the Index is constructed on that path, so each
		// run starts without the previous file.
		File f = new File(idxMapFileName);
		if (f.exists()) {
			f.delete();

		}

		MapObjectListener mol = new MapObjectListener();

		Index<MapObjectIndexable> mapidx = new Index<>(mol, idxMapFileName, MapObjectIndexable.class);

		File fb = new File(idxBoundaryFileName);
		if (fb.exists()) {
			fb.delete();
		}
		BoundaryIndexableListenser bil = new BoundaryIndexableListenser();

		Index<BoundaryIndexable> boundaryidx = new Index<>(bil, idxBoundaryFileName, BoundaryIndexable.class);

		// Loads the SQLite JDBC driver so DriverManager can resolve the jdbc:sqlite: URLs below.
		Class.forName("org.sqlite.JDBC");
		Connection connection = null;
		try {
			// The category database is read first. Each ulm_obj_type row maps obj_type_id to two
			// category ids in the singleton, and writeMMObjectResult later looks these up. A
			// failure here exits with -3.
			connection = DriverManager.getConnection("jdbc:sqlite:" + categoryFileName);
			Statement st = connection.createStatement();
			ResultSet rs = st.executeQuery("select * from ulm_obj_type");
			CategorySingleton cs = CategorySingleton.getInstance();
			while (rs.next()) {
				cs.addCategory(
						rs.getInt("obj_type_id"),
						rs.getInt("cat1_id"),
						rs.getInt("cat2_id")
				);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-3);
		} finally {
			if (connection != null) connection.close();
		}

		try {
			connection = DriverManager.getConnection("jdbc:sqlite:" + ulmDBFileName);
			connection.clearWarnings();

			// Attaching under the alias addondb lets one connection query the add-on MM_OBJECT
			// table alongside the main tables. The boolean returned by execute is not used.
			String attachsql = "ATTACH DATABASE \"" + addOnMapFileName + "\" AS addondb;";
			Statement st = connection.createStatement();
			if (st.execute(attachsql)) {
			} else {
			}

			// Addresses and scores are loaded before writeMMObjectTable runs, because each map
			// entry reads its serialized addresses from this Address object.
			Address address = new Address();
			getAddresses(connection, address);
			ScoreHubController.getScores(connection, "mm_object");
			ScoreHubController.getScores(connection, "addondb.mm_object");
			ScoreHubController.getScoresForBooking(connection, "addondb.mm_object");

			System.err.println("Creating idx file from MM_Object table");

			writeMMObjectTable(connection, mapidx, address);

			System.err.println("Creating idx file from boundary table");
			writeBoundaryTable(connection, boundaryidx);

			// Runs only after both index files have been published.
			UserAndRecommendations.getUserAndRecommendation(connection);

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-2);
		} finally {
			try {
				connection.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		System.err.println("Index file successfully created.");
		System.exit(0);
	}

	/**
	 * Searches mapidx for entries with the tag "Hotel Meurice" and prints "found" when there is at
	 * least one hit.
	 */
	private static void testParis(Index<MapObjectIndexable> mapidx) {
		SearchQuery cityGuideArticleQuery = new SearchQuery().addTagFilter("Hotel Meurice");
		SearchResult<MapObjectIndexable> topPlaceResult = mapidx.search(cityGuideArticleQuery);
		if (topPlaceResult.nbTotalHits >= 1) {
			// do something with the hit
			System.err.println("found");
		}
	}

	/**
	 * Reads every ULM_ADDRESSES row into address, keyed by MM_OBJECT_ID, with latitude and
	 * longitude read as floats. Only the statement and result set are closed here; the caller's
	 * connection stays open.
	 */
	private static void getAddresses(Connection connection, Address address) throws SQLException {
		Statement statement = null;
		ResultSet rs = null;

		try {
			statement = connection.createStatement();
			System.err.println("Converting query to Algolia objects");

			rs = statement.executeQuery("Select MM_OBJECT_ID,ADDRHOUSENO,LATITUDE,LONGITUDE from ULM_ADDRESSES;");

			while (rs.next()) {
				address.addAdress(rs.getLong("MM_OBJECT_ID"),
						rs.getString("ADDRHOUSENO"),
						rs.getFloat("LATITUDE"),
						rs.getFloat("LONGITUDE"));
			}

		} finally {
			if (statement != null) statement.close();
			if (rs != null) rs.close();
		}
	}

	/**
	 * Writes map objects in two passes that share one HashSet. The first pass takes the add-on
	 * rows and the second takes every main-table row. HashSet.add keeps the element already
	 * present when a new one is equal, so for objects that MapObjectIndexable's equals treats as
	 * the same, the add-on version from the first pass wins.
	 */
	private static void writeMMObjectTable(Connection connection, Index<MapObjectIndexable> mapidx, Address address) throws Exception {
		Statement statement = null;
		ResultSet rs = null;

		try {
			statement = connection.createStatement();
			System.err.println("Converting query to Algolia objects");

			//Get mm object from addon db

			HashSet<MapObjectIndexable> mapObjects = new HashSet<>();

			// Add-on rows with boundary_id 0 and a MATCH_OVERLAP_ID take the boundary_id of the
			// matched main-table object. This changes the attached database itself. It must run
			// before the select below reads am.BOUNDARY_ID. If no main row matches, the subquery
			// yields NULL, which getInt later reads as 0.
			statement.execute("update addondb.mm_object set boundary_id = (select m.boundary_id from mm_object m where m.mm_object_id=addondb.mm_object.MATCH_OVERLAP_ID ) where MATCH_OVERLAP_ID is not null and boundary_id=0;");

			// ELBEDOR_SCORE becomes 9.9 when the wiki score is 7. Otherwise the object's own score
			// is preferred, then the wiki score.
			rs = statement.executeQuery("select" +
					"  am.MM_OBJECT_ID as MM_OBJECT_ID," +
					" am.OBJECT_NAME as OBJECT_NAME," +
					" coalesce(w.title_en,am.OBJECT_NAME_EN) as OBJECT_NAME_EN," +
					" coalesce(w.title_de,am.OBJECT_NAME_DE) as OBJECT_NAME_DE, " +
					" coalesce(w.title_fr,am.OBJECT_NAME_FR) as OBJECT_NAME_FR, " +
					" coalesce(w.title_es,am.OBJECT_NAME_ES) as OBJECT_NAME_ES," +
					" coalesce(w.title_it,am.OBJECT_NAME_IT) as OBJECT_NAME_IT," +
					" am.OBJ_TYPE as OBJ_TYPE," +
					" am.CUISINE as CUISINE," +
					" am.DENOMINATION as DENOMINATION," +
					" am.OPERATOR as OPERATOR," +
					" am.PHONE as PHONE," +
					" am.WEBSITE as WEBSITE," +
					" am.OPENING_HOURS as OPENING_HOURS," +
					" am.ADDRSTREET as ADDRSTREET, " +
					" am.ADDRPOSTCODE as ADDRPOSTCODE," +
					" am.ADDRHOUSENO as ADDRHOUSENO," +
					" coalesce(am.Latitude, mm.LATITUDE) as LATITUDE, " +
					" coalesce(am.LONGITUDE,mm.LONGITUDE) as LONGITUDE," +
					" am.BOUNDARY_ID as BOUNDARY_ID, " +
					" w.*, " +
					" am.DESCRIPTION_EN as DESCRIPTION_EN," +
					" am.DESCRIPTION_DE as DESCRIPTION_DE," +
					" am.DESCRIPTION_FR as DESCRIPTION_FR," +
					" am.DESCRIPTION_ES as DESCRIPTION_ES," +
					" am.DESCRIPTION_IT as DESCRIPTION_IT," +
					" am.PRICE_MIN as PRICE_MIN," +
					" am.PRICE_MAX as PRICE_MAX," +
					" am.RATING as RATING," +
					" am.URL as URL," +
					" am.IMAGE as IMAGE," +
					" am.CURRENCY as CURRENCY," +
					" am.REVIEWS_NUMBER as REVIEWS_NUMBER," +
					" am.REVIEWS_SCORE as REVIEWS_SCORE, " +
					" am.MATCH_OVERLAP_ID as MATCH_OVERLAP_ID," +
					" null as STATION_ID, " +
					" case when score=7 then 9.9" +
					" else COALESCE(am.object_score, w.score) end as ELBEDOR_SCORE " +
					" from addondb.MM_OBJECT am " +
					" LEFT JOIN MM_OBJECT mm ON mm.mm_object_id=am.mm_object_id " +
					" LEFT JOIN wikipedia w ON am.mm_object_id=w.elbedor_id ");

			// In this first pass, names prefer Wikipedia titles and coordinates come from the
			// add-on row, falling back to the main table. STATION_ID is always null, so rows from
			// this pass are never marked as metro stations.
			writeMMObjectResult(rs, mapidx, mapObjects, address);

			// In this second pass, every main-table row is read with add-on columns where the same
			// id exists, plus the metro_station id. w.* supplies the title_*, abstract_* and SCORE
			// columns that writeMMObjectResult reads by name. Here ELBEDOR_SCORE falls back to
			// m.object_score rather than the add-on score.
			rs = statement.executeQuery("Select " +
					" coalesce(am.MM_OBJECT_ID,m.MM_OBJECT_ID) as MM_OBJECT_ID," +
					" coalesce(am.OBJECT_NAME, m.OBJECT_NAME) as OBJECT_NAME," +
					" coalesce(w.title_en,m.OBJECT_NAME_EN) as OBJECT_NAME_EN," +
					" coalesce(w.title_de,m.OBJECT_NAME_DE) as OBJECT_NAME_DE, " +
					" coalesce(w.title_fr,m.OBJECT_NAME_FR) as OBJECT_NAME_FR, " +
					" coalesce(w.title_es,m.OBJECT_NAME_ES) as OBJECT_NAME_ES," +
					" coalesce(w.title_it,m.OBJECT_NAME_IT) as OBJECT_NAME_IT," +
					" m.OBJ_TYPE as OBJ_TYPE," +
					" m.CUISINE as CUISINE," +
					" m.DENOMINATION as DENOMINATION," +
					" m.OPERATOR as OPERATOR," +
					" m.PHONE as PHONE," +
					" m.WEBSITE as WEBSITE," +
					" m.OPENING_HOURS as OPENING_HOURS," +
					" m.ADDRSTREET as ADDRSTREET, " +
					" m.ADDRPOSTCODE as ADDRPOSTCODE," +
					" m.ADDRHOUSENO as ADDRHOUSENO," +
					" coalesce(am.Latitude, m.LATITUDE) as LATITUDE," +
					" coalesce(am.Longitude,m.LONGITUDE) as LONGITUDE," +
					" m.BOUNDARY_ID as BOUNDARY_ID, " +
					" w.*, " +
					" am.DESCRIPTION_EN as DESCRIPTION_EN," +
					" am.DESCRIPTION_DE as DESCRIPTION_DE," +
					" am.DESCRIPTION_FR as DESCRIPTION_FR," +
					" am.DESCRIPTION_ES as DESCRIPTION_ES," +
					" am.DESCRIPTION_IT as DESCRIPTION_IT," +
					" am.PRICE_MIN as PRICE_MIN," +
					" am.PRICE_MAX as PRICE_MAX," +
					" am.RATING as RATING," +
					" am.URL as URL," +
					" am.IMAGE as IMAGE," +
					" am.CURRENCY as CURRENCY," +
					" am.REVIEWS_NUMBER as REVIEWS_NUMBER," +
					" am.REVIEWS_SCORE as REVIEWS_SCORE, " +
					" am.MATCH_OVERLAP_ID as MATCH_OVERLAP_ID," +
					" ms.station_id as STATION_ID, " +
					" case when score=7 then 9.9" +
					" else COALESCE(m.object_score,w.score) end as ELBEDOR_SCORE " +

					" from MM_OBJECT m " +
					" LEFT JOIN wikipedia w ON m.mm_object_id=w.elbedor_id " +
					" LEFT JOIN addondb.MM_OBJECT am ON m.mm_object_id=am.mm_object_id " +
					" LEFT JOIN metro_station ms ON m.mm_object_id=ms.mm_object_id ");

			writeMMObjectResult(rs, mapidx, mapObjects, address);

			// Entries reach the index only here, after both passes, so each distinct object is set
			// exactly once.
			for (MapObjectIndexable mapObj : mapObjects) {
				mapidx.setEntry(mapObj);
			}

		} finally {
			if (statement != null) statement.close();
			if (rs != null) rs.close();
		}

		System.err.println("Writing Algolia index file");
		// The ranking order is set after all entries have been added and before they are
		// published.
		mapidx.setRankingOrder(Arrays.asList(RankingCriteria.SCORE_INDEXING_TIME));

		// System.exit does not run the enclosing finally blocks, so a failed publish ends the
		// process without closing main's connection.
		if (!mapidx.publishChanges()) {
			System.err.println("Publish changes to mmobject file failed");
			System.exit(-2);
		}
	}

	/**
	 * Turns every row of ulm_aggregated_boundaries into one boundary index entry, then publishes.
	 * A publish failure exits with -2.
	 */
	private static void writeBoundaryTable(Connection connection, Index<BoundaryIndexable> boundaryidx) throws Exception {
		Statement statement = null;
		ResultSet rs = null;

		try {
			statement = connection.createStatement();
			rs = statement.executeQuery("Select * from ulm_aggregated_boundaries;");
			System.err.println("Converting query to Algolia objects");
			writeBoundaryResult(rs, boundaryidx);
		} finally {
			if (statement != null) statement.close();
			if (rs != null) rs.close();
		}

		System.err.println("Writing Boundary Algolia index file");
		if (!boundaryidx.publishChanges()) {
			System.err.println("Publish changes to boundary file failed.");
			System.exit(-2);
		}
	}

	/**
	 * Columns are copied by name. A missing column throws SQLException, which propagates to main
	 * and exits with -2.
	 */
	private static void writeBoundaryResult(ResultSet rs, Index<BoundaryIndexable> boundaryidx) throws Exception {
		int writtenResults = 0;

		while (rs.next()) {
			BoundaryIndexable entry = new BoundaryIndexable();
			entry.boundary_id = rs.getInt("boundary_id");
			entry.boundary_1 = rs.getString("boundary_1");
			entry.boundary_2 = rs.getString("boundary_2");
			entry.boundary_3 = rs.getString("boundary_3");
			entry.boundary_4 = rs.getString("boundary_4");
			entry.boundary_5 = rs.getString("boundary_5");
			entry.boundary_6 = rs.getString("boundary_6");
			entry.boundary_7 = rs.getString("boundary_7");
			entry.boundary_8 = rs.getString("boundary_8");
			entry.boundary_9 = rs.getString("boundary_9");
			entry.boundary_10 = rs.getString("boundary_10");
			entry.boundary_11 = rs.getString("boundary_11");
			entry.boundary_empty = rs.getString("boundary_empty");

			boundaryidx.setEntry(entry);
			writtenResults++;
		}

		System.err.println("Wrote " + writtenResults + " entries in boundaries index file.");
	}

	/**
	 * Converts each row into a MapObjectIndexable and adds it to uniqueMapObject. Rows whose
	 * OBJ_TYPE has no category are counted as not written. Rows with a NULL MM_OBJECT_ID are
	 * dropped without being counted either way. writtenResults counts rows added, even those the
	 * set absorbs as duplicates.
	 */
	private static void writeMMObjectResult(ResultSet rs, Index<MapObjectIndexable> mapidx, HashSet<MapObjectIndexable> uniqueMapObject, Address address) throws Exception {
		int writtenResults = 0;
		int notWrittenResults = 0;
		while (rs.next()) {
			int objTypeID = rs.getInt("OBJ_TYPE");
			CategorySingleton.Category cat = CategorySingleton.getInstance().getCategory(objTypeID);

			if (cat == null) {
				System.err.println("No category for object type: " + objTypeID + " id:" + rs.getLong("MM_OBJECT_ID") + " name: " + rs.getString("OBJECT_NAME"));
				notWrittenResults++;
			} else {
				MapObjectIndexable entry = new MapObjectIndexable();

				entry.mapobjectID = rs.getLong("MM_OBJECT_ID");
				// getLong returns 0 for SQL NULL, so wasNull is what separates a missing id from a
				// real 0. A 0 id is only warned about and is still written.
				if (rs.wasNull()) {
					System.err.println("Mapobject is null");
					continue;
				}
				if (entry.mapobjectID == 0) {
					System.err.println("mm_object_id is 0!!");
				}

				// Wikipedia abstracts are cut to at most 650 characters.
				entry.abstract_en = shortenWikiAbstract(rs.getString("abstract_en"));
				entry.abstract_de = shortenWikiAbstract(rs.getString("abstract_de"));
				entry.abstract_es = shortenWikiAbstract(rs.getString("abstract_es"));
				entry.abstract_fr = shortenWikiAbstract(rs.getString("abstract_fr"));
				entry.abstract_it = shortenWikiAbstract(rs.getString("abstract_it"));

				entry.title_en = rs.getString("title_en");
				entry.title_de = rs.getString("title_de");
				entry.title_es = rs.getString("title_es");
				entry.title_fr = rs.getString("title_fr");
				entry.title_it = rs.getString("title_it");

				entry.name = rs.getString("OBJECT_NAME");
				entry.nameEN = rs.getString("object_name_en");
				entry.nameDE = rs.getString("object_name_de");
				entry.nameES = rs.getString("object_name_es");
				entry.nameFR = rs.getString("object_name_fr");
				entry.nameIT = rs.getString("object_name_it");
				entry.latitude = rs.getDouble("LATITUDE");
				entry.longitude = rs.getDouble("LONGITUDE");
				entry.boundaryID = rs.getInt("BOUNDARY_ID");
				entry.objTypeID = objTypeID;
				entry.cuisine = rs.getString("CUISINE");
				entry.denomination = rs.getString("DENOMINATION");
				entry.operator = rs.getString("OPERATOR");
				entry.phone = rs.getString("PHONE");
				entry.website = rs.getString("WEBSITE");
				entry.openingHours = rs.getString("OPENING_HOURS");
				entry.postcode =  rs.getString("ADDRPOSTCODE");
				entry.street =  rs.getString("ADDRSTREET");
				entry.housenumber =   rs.getString("ADDRHOUSENO");


				entry.hotelDescriptionEN = rs.getString("DESCRIPTION_EN");
				entry.hotelDescriptionDE = rs.getString("DESCRIPTION_DE");
				entry.hotelDescriptionFR = rs.getString("DESCRIPTION_FR");
				entry.hotelDescriptionES = rs.getString("DESCRIPTION_ES");
				entry.hotelDescriptionIT = rs.getString("DESCRIPTION_IT");

				// Numeric getters return 0 for NULL, so missing prices, ratings and review data
				// become 0 rather than null.
				entry.hotelPriceMin = rs.getFloat("PRICE_MIN");
				entry.hotelPriceMax = rs.getFloat("PRICE_MAX");
				entry.hotelRating = rs.getFloat("RATING");
				entry.bookingURL = rs.getString("URL");
				entry.hotelCoverImage = rs.getString("IMAGE");
				entry.hotelCurrency = rs.getString("CURRENCY");
				entry.bookingReviewNumber = rs.getInt("REVIEWS_NUMBER");
				entry.bookingReviewScore = rs.getFloat("REVIEWS_SCORE");

				// SCORE comes from the wikipedia join; rows without a match get 0.
				entry.wikiScore = rs.getFloat("SCORE");

				entry.matchOverlapID = rs.getLong("MATCH_OVERLAP_ID");
				// Unlike the float fields, a NULL MATCH_OVERLAP_ID is kept as null instead of 0.
				if (rs.wasNull()) entry.matchOverlapID = null;

				//Overwrite custom score for booking objects with the booking review score, weighted by the number of reviews
				entry.customScore = rs.getFloat("ELBEDOR_SCORE");
				// Any row with a booking URL has ELBEDOR_SCORE replaced by its weighted review
				// score, even when that is 0.
				if (entry.bookingURL != null) {
					int bookingReviewNumber = entry.bookingReviewNumber;

					// Example: a review score of 8.4 with 40 reviews gives a factor of 0.8 × 0.8 =
					// 0.64, so customScore is 5.376. With 5 reviews the factor is 0, so
					// customScore is 0.
					entry.customScore = entry.bookingReviewScore * getBookingScoreFactor(bookingReviewNumber);
				}

				// Looks up this id in the Address data filled by getAddresses.
				entry.addresses = address.getAdressSerialized(entry.mapobjectID);

				// read only so that wasNull() tells whether the object is a metro station
				rs.getInt("STATION_ID");
				entry.isMetroStation = !rs.wasNull();
				uniqueMapObject.add(entry);

				writtenResults++;
			}
		}

		System.err.println("Wrote " + writtenResults + " entries in mmobject index file.");
		System.err.println("NOT wrote " + notWrittenResults + " entries in mmobject index file.");
	}

	/**
	 * A null abstract passes through unchanged. A 650-character abstract is returned whole, while
	 * a 651-character one loses its last character.
	 */
	private static String shortenWikiAbstract(String abs) {
		return (abs != null && abs.length() > 650) ? abs.substring(0, 650) : abs;
	}

	/**
	 * Maps the review count to a step value: below 10 gives 0, 10–29 gives 0.5, 30–49 gives 0.8,
	 * 50–99 gives 0.95, and 100 or more gives 1. The result is then scaled by 0.8, so the factor
	 * is at most 0.8. For example, 20 reviews gives 0.4, and negative counts give 0.
	 */
	private static float getBookingScoreFactor(int bookingReviewNumber) {
		float baseScoreMultipleFactor;
		if (bookingReviewNumber < 10) baseScoreMultipleFactor = 0f;
		else if (bookingReviewNumber < 30) baseScoreMultipleFactor = 0.5f;
		else if (bookingReviewNumber < 50) baseScoreMultipleFactor = 0.8f;
		else if (bookingReviewNumber < 100) baseScoreMultipleFactor = 0.95f;
		else baseScoreMultipleFactor = 1f;

		return 0.8f * baseScoreMultipleFactor;
	}
}
