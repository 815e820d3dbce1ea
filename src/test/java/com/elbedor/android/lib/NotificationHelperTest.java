/*
 * Checks both routes errors take to the user. showErrorAndFinish shows an AlertDialog over the
 * given screen and finishes that screen once the positive button is pressed. showError, given a
 * null message and only the application, shows a toast with the generic error text.
 */
package com.elbedor.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Errors reach the user as a dialog over a screen, or a toast from elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

	@Test
	public void errorAndFinishEndsTheScreen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NotificationHelper.showErrorAndFinish("Download failed.", activity);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Pressing the button queues the finish. idleMainLooper runs it before the screen is
		// checked.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void genericErrorWithoutAScreen() {
		// A null message with a context that is not a screen gives a toast with the
		// common_error_occured string.
		NotificationHelper.showError(null, CityMaps2GoApplication.get());
		assertEquals(CityMaps2GoApplication.get().getString(R.string.common_error_occured), ShadowToast.getTextOfLatestToast());
	}
}
