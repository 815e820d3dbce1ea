/*
 * Base fragment that reports each start to Logger.trackFragmentStart after the framework's onStart
 * has run.
 */
package com.elbedor.android.lib.activities;

import androidx.fragment.app.Fragment;

import com.elbedor.android.lib.Logger;

public class ElbedorFragment extends Fragment {
	@Override
	public void onStart() {
        super.onStart();
		Logger.trackFragmentStart(this);
	}
}
