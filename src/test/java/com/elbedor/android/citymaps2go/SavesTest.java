/*
 * Robolectric tests of saved places for the registered Vienna map, on the older SavesActivity
 * screens. Before each test the app is started and two saves are stored through HubDb: the museum
 * POI and a custom pin named "Meeting point", whose row id is kept for labelling. One test filters
 * by a label, swipes a save away and brings it back with undo, opens its details, and follows the
 * worldwide footer to the per-map list, which returns the map id. The other adds a label through
 * the labels dialog and switches its filter on. The helpers read list contents without footers,
 * find label chips, drive a horizontal swipe with motion events and search for the Undo button.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.model.Label;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.lib.ui.activities.SavesActivity;
import com.elbedor.android.lib.ui.activities.SavesWorldwideActivity;
import com.elbedor.android.lib.ui.fragments.LabelsFragment;
import com.elbedor.android.lib.ui.views.FloatingLayoutLabel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The saves of a downloaded map (the older screens), with their label filter, and the saves worldwide. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SavesTest {

	private Application app;
	private ContentResolver cr;
	/**
	 * Row id of the pin, taken from the URI that its insert returned.
	 */
	private long pinId;

	@Before
	public void saveTwoPlacesInVienna() throws Exception {
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
		ViennaMap.register();
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		// The museum save has no name of its own, only coordinates and the POI id; the list shows
		// it as "Albertina" from the map's POI data.
		HubDb.insertOrUpdateMapObject(cr, new MapObject(ViennaMap.MAP_ID, null, 48.2045, 16.3681, true, ViennaMap.MUSEUM), false);
		pinId = ContentUris.parseId(HubDb.insertOrUpdateMapObject(cr, new MapObject(ViennaMap.MAP_ID, "Meeting point", 48.2070, 16.3700, true), false));
	}

	@Test
	public void aLabelFiltersTheSavesAndASwipedSaveComesBackWithUndo() throws Exception {
		Label meet = new Label("Meet", false);
		// The id from the insert URI has to be set on the label before it can be linked to the
		// pin.
		meet.setId(ContentUris.parseId(HubDb.insertOrUpdateLabel(cr, meet, false)));
		HubDb.insertOrUpdateMapObjectLabel(cr, pinId, meet.getId(), true);
		SavesActivity saves = openSaves();
		assertEquals("Saved places in Vienna", saves.getTitle().toString());
		ListView list = saves.findViewById(R.id.fragment_saves_lv_observable);
		// Both saves show, the museum first.
		assertEquals(List.of("Albertina", "Meeting point"), shown(list));

		// Tapping the chip switches the label filter on; the idle lets the list reload.
		labelChip(saves, "Meet").performClick();
		AppStart.idle();
		assertEquals(List.of("Meeting point"), shown(list));

		// After filtering, the pin is the only row left, so row 0 is the one swiped away.
		swipe(list, list.getChildAt(0));
		assertEquals(List.of(), shown(list));
		// The swipe deletes the save at once, bringing the count from 2 to 1; undo restores it to
		// 2.
		assertEquals(1, HubDb.queryNumberOfSaves(cr));
		// The search starts from the content root because the Undo button sits outside the list.
		undoButton((ViewGroup) saves.findViewById(android.R.id.content)).performClick();
		assertEquals(List.of("Meeting point"), shown(list));
		assertEquals(2, HubDb.queryNumberOfSaves(cr));

		// Clicking the restored row opens the detail screen with the pin as its map object.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent detail = shadowOf(saves).getNextStartedActivity();
		assertEquals(PoiDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Meeting point", ((MapObject) detail.getParcelableExtra(PoiDetailActivity.EXTRA_MAP_OBJECT)).getName());

		// the footer counts the saves of all maps and lists them by map
		TextView worldwide = list.findViewById(R.id.view_btn_saves_worldwide_title);
		assertEquals("2 saved places worldwide", worldwide.getText().toString());
		worldwide.performClick();
		Intent perMap = shadowOf(saves).getNextStartedActivity();
		SavesWorldwideActivity maps = Robolectric.buildActivity(SavesWorldwideActivity.class, perMap).setup().get();
		ListView mapList = maps.findViewById(R.id.fragment_saves_lv);
		// The row is built straight from the adapter, so the test does not depend on a layout
		// pass.
		View vienna = mapList.getAdapter().getView(0, null, mapList);
		assertEquals("Vienna", ((TextView) vienna.findViewById(R.id.item_list_saves_worldwide_tv_name)).getText().toString());
		assertEquals("2 saved places", ((TextView) vienna.findViewById(R.id.item_list_saves_worldwide_tv_count)).getText().toString());
		mapList.performItemClick(vienna, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(maps).getResultCode());
		// The chosen map's id is returned as the result; 0 is read if the extra is missing.
		assertEquals(ViennaMap.MAP_ID, shadowOf(maps).getResultIntent().getIntExtra(SavesActivity.EXTRA_MAP_ID, 0));
	}

	@Test
	public void theLabelsDialogAddsALabelAndTurnsItsFilterOn() throws Exception {
		SavesActivity saves = openSaves();
		// The dialog is shown on the activity's framework fragment manager, so it has to be looked
		// up on that same manager.
		LabelsFragment.newInstance(LabelsFragment.TYPE_FROM_SAVES, -1L).show(saves.getFragmentManager(), "labels");
		AppStart.idle();
		LabelsFragment dialog = (LabelsFragment) saves.getFragmentManager().findFragmentByTag("labels");
		((EditText) dialog.getDialog().findViewById(R.id.etLabelAdd)).setText(" Meet ");
		dialog.getDialog().findViewById(R.id.btnLabelAdd).performClick();
		assertEquals("Meet", HubDb.queryLabels(cr).get(0).getName());

		ListView labels = dialog.getDialog().findViewById(R.id.lvLabels);
		// The label rows load asynchronously, so this idles up to 100 times until a row appears.
		for (int i = 0; i < 100 && labels.getChildCount() == 0; i++) {
			AppStart.idle();
		}
		View row = labels.getChildAt(0);
		// Clicking the row with its adapter id switches the label on in storage.
		labels.performItemClick(row, 0, labels.getAdapter().getItemId(0));
		assertTrue(HubDb.queryLabels(cr).get(0).isEnabled());
	}

	/**
	 * Opens the saves for the Vienna map and idles until the list has loaded.
	 */
	private SavesActivity openSaves() throws InterruptedException {
		SavesActivity saves = Robolectric.buildActivity(SavesActivity.class,
				new Intent(app, SavesActivity.class).putExtra(SavesActivity.EXTRA_MAP_ID, ViennaMap.MAP_ID)).setup().get();
		AppStart.idle();
		return saves;
	}

	/**
	 * Idles first, so pending list updates are applied, then reads the name of each item before
	 * the footers. getCount includes footer views, and the loop assumes the list has no header
	 * views.
	 */
	private static List<String> shown(ListView list) throws InterruptedException {
		AppStart.idle();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
			names.add(((MapObject) list.getItemAtPosition(i)).getName());
		}
		return names;
	}

	/**
	 * Chips are laid out in rows, so the search goes two levels deep. Every child of a row is cast
	 * to FloatingLayoutLabel, and any other view there throws ClassCastException.
	 */
	private static View labelChip(Activity saves, String name) {
		ViewGroup rows = saves.findViewById(R.id.llMainLayout);
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				FloatingLayoutLabel chip = (FloatingLayoutLabel) row.getChildAt(i);
				if (chip.getData().getName().equals(name)) {
					return chip;
				}
			}
		}
		throw new AssertionError("no label " + name);
	}

	/**
	 * Presses at x = 10 in the middle of the row, then moves right in 30 px steps from 40 to 310
	 * (ten moves), timed at down + x ms, and lifts at 310 after 400 ms; advancing the looper by
	 * 500 ms lets the dismissal run through.
	 */
	private static void swipe(ListView list, View row) {
		long down = SystemClock.uptimeMillis();
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int x = 40; x <= 310; x += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, 310, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Depth-first search for a Button whose text is exactly "Undo"; it returns null when there is
	 * none, and the caller's click then throws NullPointerException.
	 */
	private static Button undoButton(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button && "Undo".contentEquals(((Button) child).getText())) {
				return (Button) child;
			}
			if (child instanceof ViewGroup) {
				Button found = undoButton((ViewGroup) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
