/*
 * Checks a typed promotion code against a fixed set of codes, applies its reward and reports the
 * outcome in a dialog. redeem reads and normalizes the text field set up in onCreateView, then
 * calls the static consumeRedeem. consumeRedeem keeps one boolean per code in the default
 * SharedPreferences, so each code can be consumed only once. Rewards either raise the map count
 * limit held by MapProvider by five or set the pro preference, and most codes are accepted only
 * inside a fixed time window. The returned pair carries the outcome and the message shown to the
 * user.
 */
package com.elbedor.android.lib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.MapProvider;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class RedeemFragment extends ElbedorFragment {
	/**
	 * Set in onCreateView; redeem checks it for null in case the click arrives before the view
	 * exists.
	 */
	private EditText redeemCodeUI;
	
	public static final String REDEEM_CODE_INFOSCREEN = "infoscreen";
	public static final String REDEEM_CODE_CITRON =     "citron";
	
	public static final String REDEEM_CODE_COMPUTERBILD = "computerbild";
	
	public static final String REDEEM_CODE_UNLOCK_ALL = "ulxstt";

	public static final String REDEEM_CODE_ONLYAP = "onlyap";
	public static final String REDEEM_CODE_ANDROIDMAG = "androidmag";
	public static final String REDEEM_CODE_GALAXYLIFE = "galaxylife";
	
	/**
	 * Outcome that consumeRedeem pairs with the message text shown in the dialog.
	 */
	public enum RedeemResult {
		REDEEM_OK, REDEEM_INVALID, REDEEM_INVALID_REUSE, REDEEM_INVALID_OWN, REDEEM_INVALID_EXPIRED
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.redeem_fragment, container, false);
		redeemCodeUI = (EditText) root.findViewById(R.id.redeem_code);
		return root;
	}

	public void redeem(View button) {
		if (redeemCodeUI == null) {
			Logger.e("RedeemActivity.redeem(View): redeemCodeUI is null!");
		} else {
			// Lower-casing with Locale.US keeps matching independent of the device language, and
			// trimming drops stray spaces, so " AbC " becomes "abc".
			String code = redeemCodeUI.getText().toString().toLowerCase(Locale.US).trim();
			Pair<RedeemResult, String> result = consumeRedeem(getActivity(), code);
			
			// The dialog shows result.second for every outcome; the OK button does something only
			// when the code was accepted.
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setMessage(result.second)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// On success the main map activity type checked below is told through
					// redeemOK; any other host activity is finished.
					if (result.first == RedeemResult.REDEEM_OK) {
						Activity act = getActivity();
						if (act instanceof CityMaps2GoActivity) {
							((CityMaps2GoActivity) act).redeemOK();
						} else {
							act.finish();
						}
					}
				}
			}).create();
			dialog.show();
		}
	}
	
	/**
	 * Static and driven only by the Context, so it can run without this fragment; a null, unknown
	 * or out-of-window code yields REDEEM_INVALID with the redeem_invalid message.
	 */
	public static Pair<RedeemResult, String> consumeRedeem(Context context, String code) {
		Pair<RedeemResult, String> ret = null;
		if (code != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The redeem_ flag is checked before the code is matched, so a used code reports
			// REDEEM_INVALID_REUSE even after its window has closed.
			boolean reuse = prefs.getBoolean("redeem_" + code, false);

			if (reuse) {
				ret = new Pair<RedeemResult, String>(RedeemResult.REDEEM_INVALID_REUSE, context.getString(R.string.redeem_invalid_reuse));
			} else {

				if (code.equals(REDEEM_CODE_INFOSCREEN)) {
					MapProvider mp = MapProvider.getInstance();
					// Adds five to the stored limit; for example, a limit of 3 becomes 8.
					mp.setMaxMapCountPreference(mp.getMaxMapCountPreference() + 5);
					// The consumed flag is written only after the reward is applied; if the commit
					// fails, the failure is only logged and the result is still REDEEM_OK.
					if (prefs.edit().putBoolean("redeem_" + code, true).commit() == false) {
						Logger.w("RedeemActivity.consumeRedeem(): could not store redeem consumed in prefs for redeem " + code);
					}
					ret = new Pair<RedeemResult, String>(RedeemResult.REDEEM_OK, context.getString(R.string.redeem_congrats) + " " + context.getString(R.string.redeem_plus_five_ok));
				} else if (code.equals(REDEEM_CODE_CITRON)) {
					// Current instant in the device zone; after and before compare instants, so
					// the different zone of start and end does not affect the check.
					GregorianCalendar currentTime = new GregorianCalendar();
					TimeZone tz = TimeZone.getTimeZone("GMT+1");
					GregorianCalendar start = new GregorianCalendar();
					// clear() zeroes every field, milliseconds included, so the bound falls
					// exactly on midnight in the fixed offset set next.
					start.clear();
					// The zone is set before set() so the fields are read in that offset rather
					// than in the device zone.
					start.setTimeZone(tz);
					// Calendar months are zero-based in set().
					start.set(2013, 10, 26, 0, 0, 0);
					GregorianCalendar end = new GregorianCalendar();
					end.clear();
					end.setTimeZone(tz);
					end.set(2014, 0, 1, 0, 0, 0);
 
					// Both comparisons are strict, so an instant equal to start or end is
					// rejected; outside the window ret stays null and no flag is written, so the
					// code can still be tried later.
					if (currentTime.after(start) && currentTime.before(end)) {
						MapProvider mp = MapProvider.getInstance();
						mp.setMaxMapCountPreference(mp.getMaxMapCountPreference() + 5);
						if (prefs.edit().putBoolean("redeem_" + code, true).commit() == false) {
							Logger.w("RedeemActivity.consumeRedeem(): could not store redeem consumed in prefs for redeem " + code);
						}
						ret = new Pair<RedeemResult, String>(RedeemResult.REDEEM_OK, context.getString(R.string.redeem_congrats) + " " + context.getString(R.string.redeem_plus_five_ok));
					}
				} else if (code.equals(REDEEM_CODE_UNLOCK_ALL)) {
					// Grants pro through the preference alone; the result of this commit is not
					// checked, unlike the consumed flag below.
					prefs.edit().putBoolean("pro", true).commit();
					if (prefs.edit().putBoolean("redeem_" + code, true).commit() == false) {
						Logger.w("RedeemActivity.consumeRedeem(): could not store redeem consumed in prefs for redeem " + code);
					}
					ret = new Pair<RedeemResult, String>(RedeemResult.REDEEM_OK, context.getString(R.string.redeem_congrats) + " " + context.getString(R.string.redeem_unlock_all_ok));
				} else if (code.equals(REDEEM_CODE_COMPUTERBILD)) {
					GregorianCalendar currentTime = new GregorianCalendar();
					TimeZone tz = TimeZone.getTimeZone("GMT+2");
					GregorianCalendar start = new GregorianCalendar();
					start.clear();
					start.setTimeZone(tz);
					start.set(2013, 5, 14, 0, 0, 0);
					GregorianCalendar end = new GregorianCalendar();
					end.clear();
					end.setTimeZone(tz);
					end.set(2013, 6, 12, 0, 0, 0);
	 
					if (currentTime.after(start) && currentTime.before(end)) {
						MapProvider mp = MapProvider.getInstance();
						mp.setMaxMapCountPreference(mp.getMaxMapCountPreference() + 5);
						if (prefs.edit().putBoolean("redeem_" + code, true).commit() == false) {
							Logger.w("RedeemActivity.consumeRedeem(): could not store redeem consumed in prefs for redeem " + code);
						}
						ret = new Pair<RedeemResult, String>(RedeemResult.REDEEM_OK, context.getString(R.string.redeem_congrats) + " " + context.getString(R.string.redeem_plus_five_ok));
					}
				} else if (code.equals(REDEEM_CODE_ONLYAP)) {
					GregorianCalendar currentTime = new GregorianCalendar();
					TimeZone tz = TimeZone.getTimeZone("GMT+2");
					GregorianCalendar start = new GregorianCalendar();
					start.clear();
					start.setTimeZone(tz);
					start.set(2013, 5, 19, 0, 0, 0);
					GregorianCalendar end = new GregorianCalendar();
					end.clear();
					end.setTimeZone(tz);
					end.set(2013, 7, 1, 0, 0, 0);
	 
					if (currentTime.after(start) && currentTime.before(end)) {
						prefs.edit().putBoolean("pro", true).commit();
						if (prefs.edit().putBoolean("redeem_" + code, true).commit() == false) {
							Logger.w("RedeemActivity.consumeRedeem(): could not store redeem consumed in prefs for redeem " + code);
						}
						ret = new Pair<RedeemResult, String>(RedeemResult.REDEEM_OK, context.getString(R.string.redeem_congrats) + " " + context.getString(R.string.redeem_unlock_all_ok));
					}
				} else if (code.equals(REDEEM_CODE_ANDROIDMAG)) {
					GregorianCalendar currentTime = new GregorianCalendar();
					TimeZone tz = TimeZone.getTimeZone("GMT+2");
					GregorianCalendar start = new GregorianCalendar();
					start.clear();
					start.setTimeZone(tz);
					start.set(2013, 6, 10, 0, 0, 0);
					GregorianCalendar end = new GregorianCalendar();
					end.clear();
					end.setTimeZone(tz);
					end.set(2013, 9, 18, 0, 0, 0);
	 
					if (currentTime.after(start) && currentTime.before(end)) {
						prefs.edit().putBoolean("pro", true).commit();
						if (prefs.edit().putBoolean("redeem_" + code, true).commit() == false) {
							Logger.w("RedeemActivity.consumeRedeem(): could not store redeem consumed in prefs for redeem " + code);
						}
						// This code and the next use a single dedicated message instead of the
						// congrats prefix.
						ret = new Pair<RedeemResult, String>(RedeemResult.REDEEM_OK, context.getString(R.string.redeem_unlock_all_ok_androidmag));
					}
				} else if (code.equals(REDEEM_CODE_GALAXYLIFE)) {
					GregorianCalendar currentTime = new GregorianCalendar();
					TimeZone tz = TimeZone.getTimeZone("GMT+2");
					GregorianCalendar start = new GregorianCalendar();
					start.clear();
					start.setTimeZone(tz);
					start.set(2013, 7, 28, 0, 0, 0);
					GregorianCalendar end = new GregorianCalendar();
					end.clear();
					end.setTimeZone(tz);
					end.set(2013, 9, 31, 0, 0, 0);
	 
					if (currentTime.after(start) && currentTime.before(end)) {
						prefs.edit().putBoolean("pro", true).commit();
						if (prefs.edit().putBoolean("redeem_" + code, true).commit() == false) {
							Logger.w("RedeemActivity.consumeRedeem(): could not store redeem consumed in prefs for redeem " + code);
						}
						ret = new Pair<RedeemResult, String>(RedeemResult.REDEEM_OK, context.getString(R.string.redeem_unlock_all_ok_galaxylife));
					}
				}

				// Only a matched, accepted code leaves ret non-null here; unmatched or
				// out-of-window codes skip this log.
				if (ret != null) {
					if (ret.first == RedeemResult.REDEEM_OK) {
						Logger.i("Activated Redeem Code: " + code);
					} else {
						Logger.i("Failed to activate Redeem Code: " + code);
					}
				}
			}
		}
		
		// in case there was no code or the code was wrong
		if (ret == null) {
			ret = new Pair<RedeemResult, String>(RedeemResult.REDEEM_INVALID, context.getString(R.string.redeem_invalid));
		}
		
		return ret;
	}
}
