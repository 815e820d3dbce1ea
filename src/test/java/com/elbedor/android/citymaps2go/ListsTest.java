/*
 * Walks the list features screen by screen under Robolectric. Each test builds one activity,
 * clicks in it, takes the intent it started from its shadow and builds the next activity from that
 * intent, handing results back with receiveResult as the framework would. Store state is set up
 * and checked directly through the ContentResolver with HubList and PlaceFactory, so each screen's
 * effect can be asserted in the store as well as in the views. The waitFor helpers idle the app in
 * bounded rounds, because rows and started activities appear only after idling.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.activities.AddToListActivity;
import com.elbedor.android.lib.ui.activities.CreateListActivity;
import com.elbedor.android.lib.ui.activities.MyListDetailsActivity;
import com.elbedor.android.lib.ui.activities.MyListsActivity;
import com.elbedor.android.lib.ui.activities.MyListsSelectionDialogActivity;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.activities.SetPrivatePlaceNameActivity;
import com.elbedor.android.lib.ui.activities.SortByActivity;
import com.elbedor.android.lib.ui.activities.UserNoteActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Saving places to lists from the place screen, My lists with their sort and details, and what is done with a saved place. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ListsTest {

	/**
	 * Set before each test; lists and places are created and queried through cr.
	 */
	private Application app;
	private ContentResolver cr;

	@Before
	public void start() throws Exception {
		// Only the app start is needed here; the launched main activity is finished before the
		// test begins.
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
	}

	@Test
	public void aPlaceIsSavedToANewListAndShowsInMyListsAndItsDetails() throws Exception {
		// The place screen opens for the museum with TOP_PLACES as its source; its save button
		// starts unselected because the place is not saved.
		ActivityController<PoiActivity> poiScreen = Robolectric.buildActivity(PoiActivity.class,
				PoiActivity.getDefaultIntent(app, museum(), null, PoiActivity.ScreenSource.TOP_PLACES)).setup();
		View save = poiScreen.get().findViewById(R.id.fab_poi_save);
		assertFalse(save.isSelected());
		save.performClick();

		// without lists, the new list's screen opens at once
		Intent addIntent = shadowOf(poiScreen.get()).getNextStartedActivity();
		// With no lists, AddToListActivity starts CreateListActivity by itself; waitForStart idles
		// until that start appears and checks its class.
		AddToListActivity addToList = Robolectric.buildActivity(AddToListActivity.class, addIntent).setup().get();
		Intent createIntent = waitForStart(addToList, CreateListActivity.class);
		CreateListActivity createList = Robolectric.buildActivity(CreateListActivity.class, createIntent).setup().get();
		// The first save, with an empty name, leaves the screen open; once a name is entered the
		// save finishes it.
		shadowOf(createList).clickMenuItem(R.id.btn_save);
		assertFalse("a list needs a name", createList.isFinishing());
		((EditText) createList.findViewById(R.id.et_listName)).setText("Vienna");
		shadowOf(createList).clickMenuItem(R.id.btn_save);
		assertTrue(createList.isFinishing());
		// Handing back the create screen's result makes AddToListActivity save the place, finish
		// and show a toast naming the list.
		shadowOf(addToList).receiveResult(createIntent, Activity.RESULT_OK, shadowOf(createList).getResultIntent());
		assertTrue(addToList.isFinishing());
		assertEquals("Saved to Vienna", ShadowToast.getTextOfLatestToast());

		shadowOf(poiScreen.get()).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(addToList).getResultIntent());
		// After the result reaches the place screen, a pause and resume refresh it, and the save
		// button then shows as selected.
		poiScreen.pause().resume();
		assertTrue(save.isSelected());

		MyListsActivity myLists = Robolectric.buildActivity(MyListsActivity.class, MyListsActivity.getDefaultIntent(app)).setup().get();
		RecyclerView lists = myLists.findViewById(R.id.myLists);
		// The row appears only after idling; its subtitle counts the list's places, in the
		// singular for one.
		View row = waitForRow(lists, 0);
		assertEquals("Vienna", ((TextView) row.findViewById(R.id.mylist_title)).getText().toString());
		assertEquals("1 place", ((TextView) row.findViewById(R.id.mylist_subtitle)).getText().toString());
		row.performClick();

		// The row click starts the details screen for a result, so the deletion below can report
		// back with RESULT_LIST_DELETED.
		ShadowActivity.IntentForResult detailsIntent = shadowOf(myLists).getNextStartedActivityForResult();
		ActivityController<MyListDetailsActivity> details = Robolectric.buildActivity(MyListDetailsActivity.class, detailsIntent.intent).setup();
		assertEquals("Vienna", details.get().getTitle().toString());
		ListView places = details.get().findViewById(R.id.my_list_items);
		assertEquals(1, places.getAdapter().getCount());
		assertEquals("Albertina", ((Place) places.getAdapter().getItem(0)).getName());
		// The click needs a real row view from the adapter; it opens the place screen.
		places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
		assertEquals(PoiActivity.class.getName(), shadowOf(details.get()).getNextStartedActivity().getComponent().getClassName());

		// deleting the list unsaves its place, and My lists tells of it
		shadowOf(details.get()).clickMenuItem(R.id.menu_delete_list);
		// Deleting sets the result code and has already removed the list and the save from the
		// store before My lists hears of it.
		assertEquals(MyListDetailsActivity.RESULT_LIST_DELETED, shadowOf(details.get()).getResultCode());
		assertEquals(0, HubList.queryUIListCount(cr));
		assertEquals(0, PlaceFactory.queryGlobalSaveCount(cr));
		shadowOf(myLists).receiveResult(detailsIntent.intent, MyListDetailsActivity.RESULT_LIST_DELETED, shadowOf(details.get()).getResultIntent());
		View content = myLists.findViewById(android.R.id.content);
		// The snackbar is looked up under the content view in rounds until it appears.
		waitFor(() -> AppStart.find(content, Snackbar.SnackbarLayout.class) != null);
		Snackbar.SnackbarLayout snackbar = AppStart.find(content, Snackbar.SnackbarLayout.class);
		assertEquals("List Vienna deleted", ((TextView) snackbar.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
	}

	@Test
	public void aNotedPlaceIsSavedToAListAndUnsavedFromItsSheet() throws Exception {
		// With one list already stored, AddToListActivity shows it instead of opening the create
		// screen.
		newList("Vienna");
		ActivityController<PoiActivity> poiScreen = Robolectric.buildActivity(PoiActivity.class,
				PoiActivity.getDefaultIntent(app, museum(), null, null)).setup();
		View save = poiScreen.get().findViewById(R.id.fab_poi_save);
		save.performClick();
		Intent addIntent = shadowOf(poiScreen.get()).getNextStartedActivity();
		AddToListActivity addToList = Robolectric.buildActivity(AddToListActivity.class, addIntent).setup().get();
		ListView lists = addToList.findViewById(R.id.available_lists);
		// The adapter may still be null until the lists load, so both the adapter and its count
		// are checked.
		waitFor(() -> lists.getAdapter() != null && lists.getAdapter().getCount() == 1);

		// The note card opens the note editor titled with the place name; its saved text reaches
		// the add screen through the handed-back result, before any list is picked.
		addToList.findViewById(R.id.cv_user_note).performClick();
		Intent noteIntent = shadowOf(addToList).getNextStartedActivity();
		UserNoteActivity note = Robolectric.buildActivity(UserNoteActivity.class, noteIntent).setup().get();
		assertEquals("Albertina", note.getTitle().toString());
		((EditText) note.findViewById(R.id.et_user_note)).setText("the Dürer hare");
		note.findViewById(R.id.btn_user_note_save).performClick();
		shadowOf(addToList).receiveResult(noteIntent, Activity.RESULT_OK, shadowOf(note).getResultIntent());

		// Picking the list saves the place with its note and finishes the screen.
		lists.performItemClick(lists.getAdapter().getView(0, null, lists), 0, 0);
		assertTrue(addToList.isFinishing());
		Place saved = PlaceFactory.querySaved(cr).iterator().next();
		assertEquals("the Dürer hare", saved.getUserNote());
		assertEquals(List.of("Vienna"), names(saved.getLists(cr)));

		shadowOf(poiScreen.get()).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(addToList).getResultIntent());
		poiScreen.pause().resume();
		assertTrue(save.isSelected());
		// saving it again offers what can be done with the saved place
		save.performClick();
		// The sheet is the latest dialog; its unsave row closes it, removes the place from its
		// only list and unselects the button with no resume needed.
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		sheet.findViewById(R.id.llUnsave).performClick();
		assertFalse(sheet.isShowing());
		assertEquals("Albertina removed from Vienna", ShadowToast.getTextOfLatestToast());
		assertEquals(0, PlaceFactory.queryGlobalSaveCount(cr));
		assertFalse(save.isSelected());
	}

	@Test
	public void aSavedPlaceIsCopiedMovedAndUnsavedFromTheListsPicked() throws Exception {
		// The museum starts in Vienna only, while Art and Food stay empty.
		HubList vienna = newList("Vienna");
		newList("Art");
		newList("Food");
		Place museum = museum();
		vienna.addPlace(cr, museum);

		// copy and move offer only the lists without the place
		MyListsSelectionDialogActivity copy = selection(MyListsSelectionDialogActivity.getCopyToListIntent(app, museum, "test"));
		assertEquals(List.of("Art", "Food"), shownLists(copy));
		// Copying to the first list offered, Art, adds the place there as well; its lists then
		// read Art, Vienna.
		waitForRow(copy.findViewById(R.id.myLists), 0).performClick();
		assertEquals(List.of("Art", "Vienna"), names(museum.getLists(cr)));
		assertEquals("Albertina copied to Art", ShadowToast.getTextOfLatestToast());

		MyListsSelectionDialogActivity move = selection(MyListsSelectionDialogActivity.getMoveToListIntent(app, museum, "test"));
		// Only Food is offered now, because Art and Vienna both hold the place; moving leaves it
		// in Food alone.
		assertEquals(List.of("Food"), shownLists(move));
		waitForRow(move.findViewById(R.id.myLists), 0).performClick();
		assertEquals(List.of("Food"), names(museum.getLists(cr)));

		// After the place is added back to Vienna, the unsave screen offers only the lists that
		// hold it, and row 1 is Vienna.
		HubList.queryByLocalId(cr, vienna.getId()).addPlace(cr, museum);
		MyListsSelectionDialogActivity unsave = selection(MyListsSelectionDialogActivity.getUnsaveIntent(app, museum, "test"));
		assertEquals(List.of("Food", "Vienna"), shownLists(unsave));
		waitForRow(unsave.findViewById(R.id.myLists), 1).performClick();
		// Clicking the row selects it, and the menu's unsave removes the place from that list
		// only, so it stays saved through Food.
		shadowOf(unsave).clickMenuItem(R.id.btn_unsave);
		assertTrue(unsave.isFinishing());
		assertEquals(List.of("Food"), names(museum.getLists(cr)));
		assertTrue(museum.isSaved(cr));
	}

	@Test
	public void myListsFollowTheOrderPicked() throws Exception {
		newList("Art");
		// The 5 ms sleep gives the two lists different times, and Zoo also gets a place; with
		// that, My lists first shows Zoo before Art.
		Thread.sleep(5);
		newList("Zoo").addPlace(cr, museum());
		MyListsActivity myLists = Robolectric.buildActivity(MyListsActivity.class, MyListsActivity.getDefaultIntent(app)).setup().get();
		assertEquals(List.of("Zoo", "Art"), shownLists(myLists));

		myLists.findViewById(R.id.btn_sort_by).performClick();
		SortByActivity sortBy = Robolectric.buildActivity(SortByActivity.class, shadowOf(myLists).getNextStartedActivity()).setup().get();
		RecyclerView orders = sortBy.findViewById(R.id.fragment_sort_by);
		// Row 1 of the sort options is the order by name, unselected while another order is in
		// force.
		waitForRow(orders, 1);
		TextView byName = (TextView) orders.getChildAt(1);
		assertEquals("List name (A–Z)", byName.getText().toString());
		assertFalse(byName.isSelected());
		// The click finishes the sort screen; a newly built My lists then shows Art before Zoo, so
		// the choice outlives the screen that made it.
		byName.performClick();
		assertTrue(sortBy.isFinishing());

		myLists = Robolectric.buildActivity(MyListsActivity.class, MyListsActivity.getDefaultIntent(app)).setup().get();
		assertEquals(List.of("Art", "Zoo"), shownLists(myLists));
	}

	@Test
	public void aPrivatePlaceIsNamedOrSwappedForAPlaceNearby() throws Exception {
		ViennaGuide.install();
		// The guide is installed so a guide place lies near the pin, which sits 0.0002 degrees of
		// latitude, about 22 m, north of it.
		Place pin = PlaceFactory.createUserPin("Dropped pin", ViennaGuide.FIGLMUELLER_LAT + 0.0002, ViennaGuide.FIGLMUELLER_LON, cr);
		SetPrivatePlaceNameActivity naming = Robolectric.buildActivity(SetPrivatePlaceNameActivity.class,
				SetPrivatePlaceNameActivity.getDefaultIntent(app, pin)).setup().get();
		RecyclerView nearby = naming.findViewById(R.id.rv_place_suggestions);
		// The first suggestion is the nearby guide place.
		TextView suggestion = (TextView) waitForRow(nearby, 0).findViewById(R.id.item_list_save_tv_title);
		assertEquals("Figlmüller", suggestion.getText().toString());

		// an empty name cannot be saved
		EditText name = naming.findViewById(R.id.et_poi_name);
		assertEquals("Dropped pin", name.getText().toString());
		// The save item's visibility follows the name field: shown for the pin's name, hidden once
		// emptied, shown again for a new name.
		assertTrue(shadowOf(naming).getOptionsMenu().findItem(R.id.btn_save).isVisible());
		name.setText("");
		assertFalse(shadowOf(naming).getOptionsMenu().findItem(R.id.btn_save).isVisible());
		name.setText("Meeting point");
		assertTrue(shadowOf(naming).getOptionsMenu().findItem(R.id.btn_save).isVisible());
		shadowOf(naming).clickMenuItem(R.id.btn_save);
		// Saving returns RESULT_OK with the renamed place, still PRIVATE, under the EXTRA_PLACE
		// extra.
		assertEquals(Activity.RESULT_OK, shadowOf(naming).getResultCode());
		Place named = shadowOf(naming).getResultIntent().getParcelableExtra("EXTRA_PLACE");
		assertEquals("Meeting point", named.getName());
		assertEquals(Place.Type.PRIVATE, named.getType());

		naming = Robolectric.buildActivity(SetPrivatePlaceNameActivity.class, SetPrivatePlaceNameActivity.getDefaultIntent(app, pin)).setup().get();
		// On a new naming screen for the same pin, clicking the suggestion returns the guide place
		// itself, of type POI, instead of the pin.
		waitForRow(naming.findViewById(R.id.rv_place_suggestions), 0).performClick();
		Place picked = shadowOf(naming).getResultIntent().getParcelableExtra("EXTRA_PLACE");
		assertEquals("Figlmüller", picked.getName());
		assertEquals(Place.Type.POI, picked.getType());
	}

	private Place museum() {
		// Each call parses the same hub JSON; whether the result is already stored depends on the
		// match made by createFromHubPlace.
		return PlaceFactory.createFromHubPlace(new Gson().fromJson(
				"{uniqueId:1001, name:'Albertina', lat:48.2045, lng:16.3681, offlineCategoryId:1, locationDescription:'Innere Stadt'}",
				HubPlace.class), cr);
	}

	private HubList newList(String name) {
		// Persisting at once stores the list, so it is there before any screen opens.
		HubList list = new HubList(app, HubList.ListType.PRIVATE, name);
		list.persist(cr);
		return list;
	}

	private static MyListsSelectionDialogActivity selection(Intent intent) {
		// Builds and sets up the selection screen from an intent made by one of its factory
		// methods.
		return Robolectric.buildActivity(MyListsSelectionDialogActivity.class, intent).setup().get();
	}

	private static List<String> shownLists(Activity screen) throws InterruptedException {
		// Only attached children are read, so the names are those laid out on screen; waiting for
		// row 0 ensures the list has loaded.
		RecyclerView lists = screen.findViewById(R.id.myLists);
		waitForRow(lists, 0);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lists.getChildCount(); i++) {
			names.add(((TextView) lists.getChildAt(i).findViewById(R.id.mylist_title)).getText().toString());
		}
		return names;
	}

	private static List<String> names(Collection<HubList> lists) {
		List<String> names = new ArrayList<>();
		for (HubList list : lists) {
			names.add(list.getName());
		}
		return names;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked first, then after each of up to 200 idle rounds; if it never
		// holds, the assertion fails the test.
		boolean met = condition.getAsBoolean();
		for (int i = 0; i < 200 && !met; i++) {
			AppStart.idle();
			met = condition.getAsBoolean();
		}
		assertTrue(met);
	}

	private static View waitForRow(RecyclerView list, int position) throws InterruptedException {
		// A child at that position exists only once the list has laid out that many rows.
		waitFor(() -> list.getChildCount() > position);
		return list.getChildAt(position);
	}

	private static Intent waitForStart(Activity from, Class<?> started) throws InterruptedException {
		Intent[] next = new Intent[1];
		// getNextStartedActivity takes the intent off the shadow's queue, so the array keeps it
		// from inside the lambda when it first appears.
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(started.getName(), next[0].getComponent().getClassName());
		return next[0];
	}
}
