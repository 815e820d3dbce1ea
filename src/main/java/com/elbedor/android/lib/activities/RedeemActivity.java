/*
 * Launch activity for the redeem layout; its redeem method forwards a button's View to the
 * RedeemFragment found there by id.
 */
package com.elbedor.android.lib.activities;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.View;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;

public class RedeemActivity extends LaunchActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.redeem);
	}

	public void redeem(View button) {
		// Assumes the fragment with this id is a RedeemFragment; the lookup result is logged
		// before the cast.
		Fragment fr = getSupportFragmentManager().findFragmentById(R.id.fragment_redeem_full);
		Logger.d("RedeemActivity.redeem " + fr);
		((RedeemFragment) fr).redeem(button);
	}
	
}
