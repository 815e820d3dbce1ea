/*
 * Routes invalidateOptionsMenu through one implementation, picked once in a static initializer by
 * the running SDK level. On Honeycomb or later the Activity's own method is called; on earlier
 * levels the call does nothing. Callers use only the static invalidateOptionsMenu.
 */
package com.elbedor.android.support;

import android.app.Activity;
import android.os.Build;

public class MenuCompat2 {

	interface MenuVersionImpl {
		public void invalidateOptionsMenu(Activity activity);
	}
	
	static class BaseMenuVersionImpl implements MenuVersionImpl {
		@Override
		public void invalidateOptionsMenu(Activity activity) {
			// NOOP
		}
	}
	
	static class HoneycombMenuVersionImpl implements MenuVersionImpl {
		
		@Override
		public void invalidateOptionsMenu(Activity activity) {
			// Reached only when the static initializer chose this implementation, which means the
			// SDK level is at least Honeycomb.
			MenuCompat2Honeycomb.invalidateOptionsMenu(activity);
		}
	}
	
	static MenuVersionImpl IMPL;
		
	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			IMPL = new HoneycombMenuVersionImpl();
		} else {
			IMPL = new BaseMenuVersionImpl();
		}
	}
	
	public static void invalidateOptionsMenu(Activity activity) {
		IMPL.invalidateOptionsMenu(activity);
	}
}
