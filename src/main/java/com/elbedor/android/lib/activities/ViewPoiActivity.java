/*
 * Launch activity that shows the POI layout and only logs when it resumes.
 */
package com.elbedor.android.lib.activities;

import android.os.Bundle;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;

public class ViewPoiActivity extends LaunchActivity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewpoi);
	}
	@Override
	protected void onResume() {
		// Logs before calling super, so the trace marks entry into resume.
		Logger.v("ViewPoiActivity.onResume");
		super.onResume();
	}
}
