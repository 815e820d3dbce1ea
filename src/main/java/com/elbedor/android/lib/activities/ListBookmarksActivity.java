/*
 * Shows the bookmark list: runs the inherited launch setup, inflates the layout, then passes the
 * starting intent to the list fragment.
 */
package com.elbedor.android.lib.activities;

import android.os.Bundle;

import com.elbedor.android.lib.R;

/**
 * An activity showing the list of bookmarks.
 */
public class ListBookmarksActivity extends LaunchActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listbookmarks_activity);
		// The fragment is looked up by its id only after setContentView has inflated the layout.
		ListBookmarksFragment listBookmarksFragment = 
				(ListBookmarksFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_listbookmarks);
		listBookmarksFragment.setPayload(this.getIntent());	

	}


}
