/*
 * Runs the four index programs of com.elbedor.algolia as child JVMs on SQLite databases built in a
 * temporary folder, then opens the indexes they write with the Index library and checks their
 * entries. run stores each process's merged output in the output field, which later assertions use
 * as their failure message, so any check of output refers to the most recent run. categories() and
 * guide() build the category and guide databases. The guide test also starts a StandInServer for
 * scores and recommendations and stops it before the indexes are read.
 */
package com.elbedor.algolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.algolia.search.Index;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;
import com.elbedor.algolia.model.BoundaryIndexable;
import com.elbedor.algolia.model.BoundaryIndexableListenser;
import com.elbedor.algolia.model.MapObjectCategoriesIndexable;
import com.elbedor.algolia.model.MapObjectCategoriesIndexableListener;
import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.algolia.model.MapObjectListener;
import com.elbedor.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The four index programs, each run as its own process, as the README runs them. */
public class IndexToolsTest {

	/**
	 * Shared by the guide's and the addon's MM_OBJECT tables; the addon appends its own columns
	 * after these.
	 */
	private static final String OBJECT_COLUMNS = "OBJECT_NAME, OBJECT_NAME_EN, OBJECT_NAME_DE, OBJECT_NAME_FR, "
			+ "OBJECT_NAME_ES, OBJECT_NAME_IT, OBJ_TYPE, CUISINE, DENOMINATION, OPERATOR, PHONE, WEBSITE, "
			+ "OPENING_HOURS, ADDRSTREET, ADDRPOSTCODE, ADDRHOUSENO, LATITUDE, LONGITUDE, BOUNDARY_ID";

	/**
	 * Holds every database, every index the programs write into the root, and the working
	 * directories, all deleted after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Combined stdout and stderr of the last run; each call to run overwrites it.
	 */
	private String output;

	@Test
	public void categoryMainWritesThreeLevelsWithInheritedIcons() throws Exception {
		// Icon folders exist only for ids 1, 20 and 300, so the asserts below expect a category
		// without a folder to take its parent's icon (Cafes 21 and Coffee house 301 both get 1)
		// and a chain with none to get -1 (Sights, Art museum).
		for (String icon : new String[] {"mapcat_1.imageset", "mapcat_20.imageset", "mapcat_300.imageset"}) {
			assertTrue(new File(folder.getRoot(), "GuideTemplate/Resources/Images/Map categories/" + icon).mkdirs());
		}
		// Runs from tools/run, two levels below the root, yet the asserts expect the GuideTemplate
		// icons to be found and categories.idx to be written in the root.
		File workingDirectory = folder.newFolder("tools", "run");
		File categories = categories();

		assertEquals(0, run(workingDirectory, "CategoryMain", categories.getPath()));

		// Each test calls initLibrary before opening an Index in this JVM.
		Index.initLibrary("test");
		Index<MapObjectCategoriesIndexable> index = new Index<>(new MapObjectCategoriesIndexableListener(),
				new File(folder.getRoot(), "categories.idx").getPath(), MapObjectCategoriesIndexable.class);
		// The three table rows give eight categories (first level 1 and 4, second level 20, 21 and
		// 40, third level 300, 301 and 400); the ninth is the s2-tagged entry checked below, which
		// no row supplies.
		assertEquals(9, index.getAllPublishedEntriesByUID().size());
		// Arguments are uid, name, parent id (-1 on the first level) and icon id.
		assertCategory(index.getEntryByUID("1"), "Food", -1, 1);
		assertCategory(index.getEntryByUID("4"), "Sights", -1, -1);
		assertCategory(index.getEntryByUID("21"), "Cafes", 1, 1);
		assertCategory(index.getEntryByUID("20"), "Restaurants", 1, 20);
		assertCategory(index.getEntryByUID("301"), "Coffee house", 21, 1);
		assertCategory(index.getEntryByUID("300"), "Pizza", 20, 300);
		assertCategory(index.getEntryByUID("400"), "Art museum", 40, -1);
		assertEquals("Wiki plus", index.search(new SearchQuery().addTagFilter("s2")).hits.get(0).categoryName);

		// a database without the category table is a failure, not a created index
		assertNotEquals(output, 0, run(workingDirectory, "CategoryMain", folder.newFile("empty.sqlite").getPath()));
		assertFalse(output, output.contains("Index file successfully created."));
	}

	@Test
	public void mmObjectMainIndexesAGuideWithTheHubsScoresAndRecommendations() throws Exception {
		// The hub's files live in the temporary root; object 1, Stephansdom, gets a score of 8.5.
		StandInServer hub = StandInServer.start(folder.getRoot());
		hub.putScore(1, 8.5);
		// Both recommendations come from Anna, but only the one for object 1 at 48.2085, 16.3731
		// lies inside the guide's map_config box (48.1 to 48.3, 16.2 to 16.5); the one for object
		// 9 at 47.07, 15.44 lies outside, and the query below expects a single stored row.
		JSONObject anna = new JSONObject().put("id", 7).put("name", "Anna").put("standardPicture", 1)
				.put("following", 0).put("followers", 0).put("ratings", 2);
		hub.putRecommendation(anna, 1, 48.2085, 16.3731, new JSONObject().put("id", 11).put("date", 1500000000)
				.put("rating", 5).put("price", 2).put("message", "Great view").put("language", "en"));
		hub.putRecommendation(anna, 9, 47.07, 15.44, new JSONObject().put("id", 12).put("date", 1500000000)
				.put("rating", 4).put("price", 1).put("message", "Outside the map").put("language", "en"));
		File guide = guide();
		// The hub URL is passed with any trailing slash removed, and the finally block stops the
		// hub even when the run fails.
		try {
			// under a decimal-comma locale the coordinates are still written with a dot
			assertEquals(output, 0, run(folder.getRoot(), List.of("-Dhub.url=" + hub.getUrl().replaceAll("/$", ""),
					"-Duser.language=de", "-Duser.country=DE"), "MMObjectMain", guide.getPath(), categories().getPath()));
		} finally {
			hub.stop();
		}

		// The index and the boundary index both take the guide's base name, indextoolstest.
		File idx = new File(folder.getRoot(), "indextoolstest.idx");
		// Exits 0 here, where Wien (object 2) has a Wikipedia row; the guide-less index in the
		// test below, holding only Stephansdom, exits 254.
		assertEquals(output, 0, run(folder.getRoot(), "CheckCityGuideArticle", idx.getPath()));
		assertTrue(output.contains("City article exists."));

		Index.initLibrary("test");
		Index<MapObjectIndexable> index = new Index<>(new MapObjectListener(), idx.getPath(), MapObjectIndexable.class);
		List<String> topPlaces = new ArrayList<>();
		// The "tp" tag marks top places; the expected order is Wien before Stephansdom.
		for (MapObjectIndexable place : index.search(new SearchQuery().addTagFilter("tp")).hits) {
			topPlaces.add(place.name);
		}
		assertEquals(List.of("Wien", "Stephansdom"), topPlaces);
		// Cafe Central (type 301) carries both its first-level tag 1 and its second-level tag 21;
		// addresses is a JSON array of [house number, latitude, longitude] built from its
		// ULM_ADDRESSES row.
		SearchResult<MapObjectIndexable> cafes = index.search(new SearchQuery().addTagFilter("1").addTagFilter("21"));
		assertEquals("[[\"10\",48.21,16.36]]", cafes.hits.get(0).addresses);
		// Object 4, Sacher, is missing while addon hotel 100, whose MATCH_OVERLAP_ID is 4, is
		// present with boundary 5 although its own BOUNDARY_ID is 0, so the hotel takes the place
		// and boundary of the object it overlaps.
		assertNull(index.getEntryByUID("4"));
		assertEquals(5, index.getEntryByUID("100").boundaryID);
		// The .bidx index maps boundary uid 5 to its first boundary name.
		assertEquals("Innere Stadt", new Index<>(new BoundaryIndexableListenser(), new File(folder.getRoot(),
				"indextoolstest.bidx").getPath(), BoundaryIndexable.class).getEntryByUID("5").boundary_1);

		// MMObjectMain writes the hub's recommendations back into the guide: exactly one row, for
		// object 1, joined to its author Anna.
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + guide);
				ResultSet rs = db.createStatement().executeQuery(
						"select r_uniqueid, message, u_name from recommendation join user on author_id = user_hub_id")) {
			assertTrue(rs.next());
			assertEquals(1, rs.getLong(1));
			assertEquals("Great view", rs.getString(2));
			assertEquals("Anna", rs.getString(3));
			assertTrue(!rs.next());
		}

		// IndexSearcherMain receives a folder of zip archives, extracts each index under /tmp and
		// prints its entries.
		File uploads = folder.newFolder("uploads");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(uploads, "indextoolstest.zip")))) {
			zip.putNextEntry(new ZipEntry("indextoolstest.idx"));
			zip.write(Files.readAllBytes(idx.toPath()));
		}
		assertEquals(output, 0, run(folder.getRoot(), "IndexSearcherMain", uploads.getPath()));
		// The file is deleted before the asserts so that /tmp is cleaned even when they fail.
		new File("/tmp/indextoolstest.idx").delete();
		assertTrue(output, output.contains("File: /tmp/indextoolstest.idx"));
		assertTrue(output, output.contains("[mapobjectID=3, latitude=48.21, longitude=16.36, name=Cafe Central"));

		// an index packed in a folder of the archive is extracted into that folder under /tmp
		File packed = folder.newFolder("packed");
		// The entry name carries a folder, so extraction creates /tmp/indextoolstest.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(packed, "indextoolstest.zip")))) {
			zip.putNextEntry(new ZipEntry("indextoolstest/indextoolstest.idx"));
			zip.write(Files.readAllBytes(idx.toPath()));
		}
		assertEquals(output, 0, run(folder.getRoot(), "IndexSearcherMain", packed.getPath()));
		// The file goes first, since File.delete removes only an empty directory.
		new File("/tmp/indextoolstest/indextoolstest.idx").delete();
		new File("/tmp/indextoolstest").delete();
		assertTrue(output, output.contains("name=Cafe Central"));
	}

	@Test
	public void checkCityGuideArticleRefusesAGuideWithoutCityArticle() throws Exception {
		// Builds an index by hand with Stephansdom as its only entry; publishChanges writes it to
		// the file.
		Index.initLibrary("test");
		String idx = new File(folder.getRoot(), "nocity.idx").getPath();
		Index<MapObjectIndexable> index = new Index<>(new MapObjectListener(), idx, MapObjectIndexable.class);
		MapObjectIndexable place = new MapObjectIndexable();
		place.mapobjectID = 1L;
		place.name = "Stephansdom";
		place.wikiScore = 6;
		index.setEntry(place);
		assertTrue(index.publishChanges());

		// 254 is the low byte of the exit status -2.
		assertEquals(output, 254, run(folder.getRoot(), "CheckCityGuideArticle", idx));
		assertTrue(output.contains("City article does NOT EXIST"));
	}

	@Test
	public void missingArgumentsExitWithMinusOne() throws Exception {
		// Each program run without arguments exits with -1, which the process reports as 255.
		for (String program : new String[] {"MMObjectMain", "CategoryMain", "CheckCityGuideArticle", "IndexSearcherMain"}) {
			assertEquals(program, 255, run(folder.getRoot(), program));
		}
	}

	private static void assertCategory(MapObjectCategoriesIndexable category, String name, int parentId, int iconId) {
		assertEquals(name, category.categoryName);
		assertEquals(parentId, category.parentID);
		assertEquals(iconId, category.iconID);
	}

	/**
	 * A run with no extra JVM options.
	 */
	private int run(File workingDirectory, String program, String... arguments) throws Exception {
		return run(workingDirectory, List.of(), program, arguments);
	}

	/** Runs a program of com.elbedor.algolia in a JVM of its own. */
	private int run(File workingDirectory, List<String> options, String program, String... arguments) throws Exception {
		// The child uses the test JVM's java binary and class path, so the programs and the SQLite
		// JDBC driver load as in the test.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path")));
		command.addAll(options);
		command.add("com.elbedor.algolia." + program);
		command.addAll(List.of(arguments));
		// Stderr is merged into stdout, and all output is read before waitFor, so a full pipe
		// cannot stall the child.
		Process process = new ProcessBuilder(command).directory(workingDirectory).redirectErrorStream(true).start();
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return process.waitFor();
	}

	private File categories() throws Exception {
		File file = new File(folder.getRoot(), "categories.sqlite");
		// Built on the first call only; a later call in the same test reuses the file.
		if (!file.exists()) {
			sql(file, "create table ulm_obj_type (obj_type_id, cat1_id, cat1, cat2_id, cat2, cat3)",
					"insert into ulm_obj_type values (300, 1, 'Food', 20, 'Restaurants', 'Pizza'), "
							+ "(301, 1, 'Food', 21, 'Cafes', 'Coffee house'), (400, 4, 'Sights', 40, 'Museums', 'Art museum')");
		}
		return file;
	}

	/**
	 * A guide of a sight that the hub scores, the city article, a cafe with an address and a hotel
	 * whose booking record in the addon overlaps it.
	 */
	private File guide() throws Exception {
		File guide = new File(folder.getRoot(), "indextoolstest.ulmdb");
		// The addon sits beside the guide under the guide's name plus "Addon"; its hotel row
		// overlaps object 4.
		sql(new File(guide.getPath() + "Addon"), "create table MM_OBJECT (MM_OBJECT_ID, " + OBJECT_COLUMNS
				+ ", DESCRIPTION_EN, DESCRIPTION_DE, DESCRIPTION_FR, DESCRIPTION_ES, DESCRIPTION_IT, PRICE_MIN, PRICE_MAX,"
				+ " RATING, URL, IMAGE, CURRENCY, REVIEWS_NUMBER, REVIEWS_SCORE, MATCH_OVERLAP_ID)",
				"insert into MM_OBJECT (MM_OBJECT_ID, OBJECT_NAME, OBJ_TYPE, LATITUDE, LONGITUDE, BOUNDARY_ID, URL, REVIEWS_NUMBER,"
						+ " REVIEWS_SCORE, MATCH_OVERLAP_ID) values (100, 'Hotel Sacher', 300, 48.204, 16.369, 0, 'https://hotels.example/sacher', 120, 9.0, 4)");
		// Objects 1 to 4 all lie in boundary 5; only Wien has a Wikipedia row, and only Cafe
		// Central has an address.
		sql(guide, "create table MM_OBJECT (MM_OBJECT_ID, " + OBJECT_COLUMNS + ")",
				"insert into MM_OBJECT (MM_OBJECT_ID, OBJECT_NAME, OBJ_TYPE, LATITUDE, LONGITUDE, BOUNDARY_ID) values "
						+ "(1, 'Stephansdom', 400, 48.2085, 16.3731, 5), (2, 'Wien', 400, 48.2082, 16.3738, 5), "
						+ "(3, 'Cafe Central', 301, 48.21, 16.36, 5), (4, 'Sacher', 300, 48.204, 16.369, 5)",
				"create table ULM_ADDRESSES (MM_OBJECT_ID, ADDRHOUSENO, LATITUDE, LONGITUDE)",
				"insert into ULM_ADDRESSES values (3, '10', 48.21, 16.36)",
				"create table wikipedia (elbedor_id, title_en, title_de, title_fr, title_es, title_it, abstract_en,"
						+ " abstract_de, abstract_fr, abstract_es, abstract_it, score)",
				"insert into wikipedia (elbedor_id, title_en, abstract_en, score) values (2, 'Vienna', 'The capital.', 7)",
				"create table metro_station (mm_object_id, station_id)",
				"create table ulm_aggregated_boundaries (boundary_id, boundary_1, boundary_2, boundary_3, boundary_4,"
						+ " boundary_5, boundary_6, boundary_7, boundary_8, boundary_9, boundary_10, boundary_11, boundary_empty)",
				"insert into ulm_aggregated_boundaries (boundary_id, boundary_1, boundary_2) values (5, 'Innere Stadt', 'Wien')",
				"create table map_config (CORD1_LATITUDE, CORD1_LONGITUDE, CORD2_LATITUDE, CORD2_LONGITUDE)",
				"insert into map_config values (48.3, 16.2, 48.1, 16.5)");
		return guide;
	}

	/**
	 * Runs the statements in order on one connection; the SQLite driver creates the file if it is
	 * missing.
	 */
	private static void sql(File db, String... statements) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db);
				Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}
}
