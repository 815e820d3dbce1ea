/*
 * List fragment base that reports each start to Logger.trackFragmentStart after super.onStart,
 * like the plain fragment base.
 */
package com.elbedor.android.lib.activities;

import androidx.fragment.app.ListFragment;

import com.elbedor.android.lib.Logger;

public class ElbedorListFragment extends ListFragment {
	@Override
    public void onStart() {
        super.onStart();
		Logger.trackFragmentStart(this);
	}
}
