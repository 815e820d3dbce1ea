/*
 * Shows the user's maps screen by setting the mymaps layout; purchase handling comes from
 * InAppPurchaseActivity.
 */
package com.elbedor.android.lib.activities;

import android.os.Bundle;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;

public class MyMapsActivity1 extends InAppPurchaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.v("MyMapsActivity.onCreate");
		setContentView(R.layout.mymaps);
	}
	
}
