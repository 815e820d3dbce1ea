/*
 * Exercises the hub's local store through the ContentResolver of a Robolectric app. Places are
 * created as user pins or from hub JSON, added to and removed from lists, then read back through
 * the query helpers to check saved state, counts, map annotations and the filtering of rows
 * flagged deleted. Each test starts from the setup, which starts the app and registers the Vienna
 * map before the resolver is taken. Helpers at the end build lists, parse hub places with Gson,
 * wait on asynchronous loads by idling the app, and reduce results to names, ids or sizes for
 * compact assertions.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Parcel;

import androidx.core.content.ContextCompat;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.common.helpers.UnlockHelper;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.hub.entities.PlaceAnnotation;
import com.elbedor.android.lib.model.Label;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.poi.entities.PlaceLoadedFuture;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

/** The hub's local store: saved places, lists, the map's pins of them, deleted rows, features and properties. */
@RunWith(RobolectricTestRunner.class)
public class HubStoreTest {

	/**
	 * The application and its resolver are set again before each test; every store call below goes
	 * through cr.
	 */
	private Application app;
	private ContentResolver cr;

	@Before
	public void startWithTheMap() throws Exception {
		// The main activity is launched and finished so the app is running before the map is
		// registered and the resolver is read.
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
		ViennaMap.register();
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
	}

	@Test
	public void aPlaceStaysSavedWhileAListHoldsIt() {
		// The pin is created through the resolver; reading it back later shows it as a PRIVATE
		// place.
		Place pin = PlaceFactory.createUserPin("Meeting point", 48.2070, 16.3700, cr);
		pin.setUserNote("by the fountain");
		HubList vienna = newList("Vienna");
		HubList food = newList("Food");
		// Only vienna gets the place at first; food stays empty until the parceled copy is added.
		vienna.addPlace(cr, pin);

		// Reading the list again by local id gives a copy from the store whose boundary id is
		// still marked dirty; reCalcBoundaryId returns true and the boundary resolves to the
		// registered Vienna map for a pin at 48.2070, 16.3700.
		HubList stored = HubList.queryByLocalId(cr, vienna.getId());
		assertEquals(1, stored.size());
		assertTrue(stored.isBoundaryIdDirty());
		assertTrue(stored.reCalcBoundaryId(cr));
		assertEquals("Vienna", stored.getBoundary().getLocalizedName());
		Place read = PlaceFactory.querySaved(cr).iterator().next();
		assertEquals("Meeting point", read.getName());
		assertEquals("by the fountain", read.getUserNote());
		assertEquals(Place.Type.PRIVATE, read.getType());
		// The note count is 1 because the single saved place carries a note.
		assertEquals(1, PlaceFactory.queryGlobalNoteCount(cr));

		// handed to another screen, the place keeps its row
		Parcel parcel = Parcel.obtain();
		read.writeToParcel(parcel, 0);
		// Writing leaves the parcel's position at its end, so it must be rewound to 0 before
		// createFromParcel reads it.
		parcel.setDataPosition(0);
		Place handed = Place.CREATOR.createFromParcel(parcel);
		// The id survives the parcel, so adding the copy to food links the same stored place;
		// getLists then returns both lists, here in alphabetical order.
		assertEquals(read.getId(), handed.getId());
		assertEquals("by the fountain", handed.getUserNote());
		food.addPlace(cr, handed);
		assertEquals(Arrays.asList("Food", "Vienna"), names(handed.getLists(cr)));

		// Removing it from one list leaves the place saved because food still holds it; only after
		// its last list lets go does isSaved turn false and the save count drop to 0.
		stored.removePlace(cr, handed);
		assertTrue(handed.isSaved(cr));
		HubList.queryByLocalId(cr, food.getId()).removePlace(cr, handed);
		assertFalse(handed.isSaved(cr));
		assertEquals(0, PlaceFactory.queryGlobalSaveCount(cr));
		// Both lists remain after the removals, each now empty.
		assertEquals(Arrays.asList(0, 0), sizes(HubList.queryForUI(cr, HubList.ListSort.NAME_ALPHABETICAL)));
	}

	@Test
	public void placesFromTheHubAreFoundInTheStore() throws Exception {
		// The parsed address has no stored match yet, so it is not persisted.
		Place address = hubPlace("{type:ADDR, name:'Wollzeile 5', lat:48.20901, lng:16.37402}");
		assertFalse(address.isPersisted());
		// Marking it saved before persist makes the stored row count as saved, which the later
		// match reports.
		address.setSaved(true);
		address.persist(cr);
		// an address matches a stored one by its name and position to three decimals
		Place again = hubPlace("{type:ADDR, name:'Wollzeile 5', lat:48.20899, lng:16.37398}");
		// 48.20899 and 48.20901 both round to 48.209, and 16.37398 and 16.37402 both round to
		// 16.374, so the second address gets the same id; a different name at the same position
		// finds no row and its id stays null.
		assertEquals(address.getId(), again.getId());
		assertTrue(again.isSaved());
		assertNull(hubPlace("{type:ADDR, name:'Wollzeile 7', lat:48.20901, lng:16.37402}").getId());

		Place museum = hubPlace("{uniqueId:1001, name:'Albertina', lat:48.2045, lng:16.3681, offlineCategoryId:1}");
		museum.persist(cr);
		// A place with a uniqueId is found again by that id; 1002 was never stored, so the load
		// fails and get throws ExecutionException.
		assertEquals(museum.getId(), load(1001L).getId());
		try {
			load(1002L);
			fail("a place the store does not have");
		} catch (ExecutionException expected) {
		}
	}

	@Test
	public void savedPlacesShowOnTheMapInTheirListsLook() throws Exception {
		// The museum is only parsed here; adding it to a list stores it, while the pin is stored
		// directly as saved without any list.
		Place museum = hubPlace("{uniqueId:1001, name:'Albertina', lat:48.2045, lng:16.3681, offlineCategoryId:1}");
		Place pin = PlaceFactory.createUserPin("Meeting point", 48.2070, 16.3700, cr);
		pin.setSaved(true);
		pin.persist(cr);
		HubList list = newList("Vienna");
		list.addPlace(cr, museum);

		Collection<PlaceAnnotation> shown = PlaceAnnotation.queryForDisplayOnMap(cr);
		// Both saved places come back as annotations, two in all.
		assertEquals(2, shown.size());
		PlaceAnnotation inList = annotation(shown, museum.getId());
		// A place in a list carries its list's icon and first list color together with its own
		// category and position; a place saved without a list has neither icon nor color.
		assertEquals(HubList.HubListIcon.ICON_POI_CAT, inList.getListIcon());
		assertEquals(Integer.valueOf(ContextCompat.getColor(app, R.color.list_color_1)), inList.getListColor());
		assertEquals(new Category(1), inList.getPlacePrimaryCategory());
		assertEquals(48.2045, inList.getPlaceLocation().getLatitude(), 0);
		PlaceAnnotation alone = annotation(shown, pin.getId());
		assertNull(alone.getListIcon());
		assertNull(alone.getListColor());
		// unchanged pins are equal, so the map leaves them be
		assertEquals(new HashSet<>(shown), new HashSet<>(PlaceAnnotation.queryForDisplayOnMap(cr)));

		PlaceLoadedFuture tapped = new PlaceLoadedFuture();
		// loadPlace fills the future from the store; waitFor idles the app until it is done.
		inList.loadPlace(null, cr, tapped);
		assertEquals("Albertina", waitFor(tapped).getName());

		list.removePlace(cr, museum);
		// After leaving its only list the museum drops off the map, leaving just the pin.
		assertEquals(Arrays.asList(pin.getId()), ids(PlaceAnnotation.queryForDisplayOnMap(cr)));
	}

	@Test
	public void deletedRowsStayOutOfTheQueries() {
		// The pin goes into two lists, so flagging one deleted can be checked against the other.
		Place pin = PlaceFactory.createUserPin("Meeting point", 48.2070, 16.3700, cr);
		HubList kept = newList("Kept");
		HubList gone = newList("Gone");
		kept.addPlace(cr, pin);
		gone.addPlace(cr, pin);
		// deleted by the hub, the list stays flagged
		ContentValues deleted = new ContentValues();
		deleted.put("deleted", 1);
		// The deleted column is written straight through the resolver, with no selection, to the
		// single row named by the appended id.
		cr.update(ContentUris.withAppendedId(HubContract.Lists.getContentUri(), gone.getId()), deleted, null, null);
		// Every list query then skips the flagged row: the count, the UI lists, the pin's lists,
		// and even lookup by local id, which returns null.
		assertEquals(1, HubList.queryUIListCount(cr));
		assertEquals(Arrays.asList("Kept"), names(HubList.queryForUI(cr, HubList.ListSort.LAST_INTERACTION)));
		assertEquals(Arrays.asList("Kept"), names(pin.getLists(cr)));
		assertNull(HubList.queryByLocalId(cr, gone.getId()));

		Label old = new Label("Old", false);
		// insertOrUpdateLabel returns the row's uri; its parsed id goes onto the label, so the
		// second call, with true as its last argument, writes that same row, after which
		// queryLabels returns nothing.
		old.setId(ContentUris.parseId(HubDb.insertOrUpdateLabel(cr, old, false)));
		HubDb.insertOrUpdateLabel(cr, old, true);
		assertTrue(HubDb.queryLabels(cr).isEmpty());
		// A saved map object follows the same steps: inserted, then unsaved and written again with
		// true, after which no save is counted and lookup by map and id returns null.
		MapObject save = new MapObject(ViennaMap.MAP_ID, "Meeting point", 48.2070, 16.3700, true);
		save.setId(ContentUris.parseId(HubDb.insertOrUpdateMapObject(cr, save, false)));
		save.setSaved(false);
		HubDb.insertOrUpdateMapObject(cr, save, true);
		assertEquals(0, HubDb.queryNumberOfSaves(cr));
		assertNull(HubDb.queryMapObjectById(cr, ViennaMap.MAP_ID, save.getId()));

		UserPropertyManager properties = UserPropertyManager.getInstance();
		properties.insertOrUpdate(new HubUserProperty("HIDE_GETYOURGUIDE", 1L));
		// The property row is selected by its key column and flagged deleted, after which has
		// reports it missing.
		cr.update(HubContract.UserProperties.getContentUri(), deleted, "key=?", new String[] { "HIDE_GETYOURGUIDE" });
		assertFalse(properties.has("HIDE_GETYOURGUIDE"));
		// stored again under its key; a text that is no number reads as none
		properties.insertOrUpdate(new HubUserProperty("HIDE_GETYOURGUIDE", "yes"));
		assertNull(properties.get("HIDE_GETYOURGUIDE").getNumberValue(0L));
	}

	@Test
	public void theAdFreeTimeOutlivesTheProcessAndEnds() throws Exception {
		// The end time is in seconds: current milliseconds divided by 1000, plus 3600, one hour
		// ahead.
		long inAnHour = System.currentTimeMillis() / 1000 + 3600;
		UnlockHelper.getInstance(app).setAdFreeUntil(inAnHour, false);
		// newProcess drops in-memory state, so the value read afterwards must come from storage.
		AppStart.newProcess();
		assertEquals(inAnHour, UnlockHelper.getInstance(app).isAdFreeUntil());
		assertFalse(UnlockHelper.getInstance(app).isShowingAds());

		// 1000 seconds after the epoch lies in the past, so after a restart the time reads back as
		// 0, ads show again, and the AD_FREE_TMP feature is gone from the user features.
		UnlockHelper.getInstance(app).setAdFreeUntil(1000, true);
		AppStart.newProcess();
		assertEquals(0, UnlockHelper.getInstance(app).isAdFreeUntil());
		assertTrue(UnlockHelper.getInstance(app).isShowingAds());
		assertFalse(HubDb.queryUserFeatures(cr).containsKey("AD_FREE_TMP"));
	}

	private HubList newList(String name) {
		// Persisting at once gives the list the local id that the tests pass to queryByLocalId.
		HubList list = new HubList(app, HubList.ListType.PRIVATE, name);
		list.persist(cr);
		return list;
	}

	private Place hubPlace(String json) {
		// Gson accepts the relaxed JSON with unquoted keys and single quotes; createFromHubPlace
		// returns the stored place where one matches, else one that is not yet persisted.
		return PlaceFactory.createFromHubPlace(new Gson().fromJson(json, HubPlace.class), cr);
	}

	private Place load(long uniqueId) throws Exception {
		PlaceLoadedFuture future = new PlaceLoadedFuture();
		// Runnable::run as the executor runs each handed task directly on the calling thread.
		PlaceFactory.loadByUniqueIdAsync(uniqueId, null, null, cr, future, null, Runnable::run);
		return waitFor(future);
	}

	private static Place waitFor(PlaceLoadedFuture future) throws Exception {
		// After at most 100 idle rounds get is called anyway, so a load that never completes is
		// left to the future's own get.
		for (int i = 0; i < 100 && !future.isDone(); i++) {
			AppStart.idle();
		}
		return future.get();
	}

	/**
	 * Finds the annotation by place id; if none matches, the test fails with that id in the
	 * message.
	 */
	private static PlaceAnnotation annotation(Collection<PlaceAnnotation> annotations, long id) {
		for (PlaceAnnotation annotation : annotations) {
			if (annotation.getId() == id) {
				return annotation;
			}
		}
		throw new AssertionError("no pin of place " + id);
	}

	/**
	 * Collects the annotation ids in the collection's iteration order.
	 */
	private static List<Long> ids(Collection<PlaceAnnotation> annotations) {
		List<Long> ids = new ArrayList<>();
		for (PlaceAnnotation annotation : annotations) {
			ids.add(annotation.getId());
		}
		return ids;
	}

	/**
	 * Collects list names in the order the query returned them, so the assertions also check that
	 * order.
	 */
	private static List<String> names(Collection<HubList> lists) {
		List<String> names = new ArrayList<>();
		for (HubList list : lists) {
			names.add(list.getName());
		}
		return names;
	}

	/**
	 * Collects each list's place count, in query order.
	 */
	private static List<Integer> sizes(Collection<HubList> lists) {
		List<Integer> sizes = new ArrayList<>();
		for (HubList list : lists) {
			sizes.add(list.size());
		}
		return sizes;
	}
}
