/*
 * Hosts the table-of-contents screen by setting the viewtoc layout after the base setup.
 */
package com.elbedor.android.lib.activities;

import android.os.Bundle;

import com.elbedor.android.lib.R;

public class ViewTocActivity extends LaunchActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewtoc);
	}
}
