/*
 * Plain fragment host whose whole behavior is to inflate the viewuserpin layout after the base
 * FragmentActivity is created.
 */
package com.elbedor.android.lib.activities;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.elbedor.android.lib.R;

public class ViewUserPinActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewuserpin);
	}
}
