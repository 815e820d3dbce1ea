/*
 * Fills a settings list with four social and contact rows and reacts to taps on two of them.
 * createDetails adds each row with an icon, a label and, for the first two, a link.
 * handleItemClick matches the tapped row by its label resource and starts an email send intent for
 * the newsletter and support rows.
 */
package com.elbedor.android.lib.activities;

import android.content.Intent;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;

/**
 * Community settings list
 */
public class CommunitySettingsFragment extends AbstractListSettingsFragment {

	@Override
	public void createDetails() {
		// like on facebook
		addDetail(R.drawable.socialfacebookicon, R.string.likeonfacebook, "https://www.facebook.com/examplemaps");
		// follow on twitter
		addDetail(R.drawable.socialtwittericon, R.string.followontwitter, "https://mobile.twitter.com/examplemaps");
		// subscribe to newsletter
		addDetail(R.drawable.socialnewslettericon, R.string.subscribe_to_newsletter);
		// contact support
		addDetail(R.drawable.socialemailicon, R.string.contact_elbedor_support);
	}

	@Override
	public void handleItemClick(Detail detail, Boolean checked) {
		// Rows are matched by label resource id; the two linked rows pass both checks and get
		// nothing from this method.
		if (detail.labelRes==R.string.subscribe_to_newsletter) {
			try {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL   , new String[]{"subscribe@mapsapp.example"});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.subscribe));
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.please_subscribe_newsletter));
				startActivity(emailIntent);
			} catch (Exception ex) {
				Logger.e("CommunitySettingsFragment::handleItemClick", ex);
			}
		} else if (detail.labelRes == R.string.contact_elbedor_support) {
			try {
				startActivity(getSupportIntent());
			} catch (Exception ex) {
				Logger.e("CommunitySettingsFragment::handleItemClick", ex);
			}
		}
	}
	
	/**
	 * Static, so it needs no fragment instance; the subject and body are empty, and it returns
	 * null only if building the intent throws.
	 */
	public static Intent getSupportIntent() {
		Intent emailIntent = null;
		try {
			emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mapsapp.example"});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		} catch (Exception e) {
			Logger.e("CommunitySettingsFragment::getSupportIntent", e);
		}

		return emailIntent;
	}
}
