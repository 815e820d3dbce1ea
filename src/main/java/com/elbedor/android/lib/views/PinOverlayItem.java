/*
 * A map marker for a bookmark pin that shows either the bare pin image or the pin under a balloon
 * holding the pin's name. The marker is rebuilt from resources on construction and on every
 * setShowLabel call. Because the flag starts false, a new item shows the bare pin.
 */
package com.elbedor.android.lib.views;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.ListBookmarksFragment;

import org.mapsforge.android.maps.overlay.OverlayItem;

public class PinOverlayItem extends OverlayItem implements LabelShowableItem {
	private ListBookmarksFragment.BookmarkAndPin pin;
	private Activity activity;
	private boolean showLabel;
	
	public PinOverlayItem(ListBookmarksFragment.BookmarkAndPin pin, Activity activity) {
		super(pin.getPoint(), "teest", "some snippet. oookay?");
		
		this.activity = activity;
		this.pin = pin;
		
		updateMarker();
	}

	@Override
	public synchronized Drawable getMarker() {
		return super.getMarker();
	}
	
	/**
	 * User pins and other pins use different images; mutate keeps bounds and blend mode changes on
	 * this copy from affecting other drawables loaded from the same resource.
	 */
	private void updateMarker() {

		Drawable pinDrawable;
		if (pin.isUserPin()) {
			pinDrawable = activity.getResources().getDrawable(R.drawable.map_overlay_userpin).mutate();
		} else {
			pinDrawable = activity.getResources().getDrawable(R.drawable.map_overlay_entrypinned).mutate();
		}

		if (showLabel) {
			// The bounds put the image's bottom at 0 and centre it shifted 13 px right, matching
			// the 13 passed as the balloon's pin offset; e.g. width 30 gives left -2 and right 28.
			pinDrawable.setBounds(
					(pinDrawable.getIntrinsicWidth() / -2) + 13, -pinDrawable.getIntrinsicHeight(),
					(pinDrawable.getIntrinsicWidth() / 2) + 13, 0);
			
			if (pin.getName() == null) {
				Logger.e("PinOverlayItem.updateMarker", "name was null for pin:" + pin);
			}

			this.setMarker(new BalloonDrawable(pin.getName(),
					activity.getResources().getDrawable(R.drawable.shadowboxtrianglepatch),
					pinDrawable, 13));

		} else {
			((BitmapDrawable)pinDrawable).getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

			pinDrawable.setBounds(
					(pinDrawable.getIntrinsicWidth() / -2) + 13, -pinDrawable.getIntrinsicHeight(),
					(pinDrawable.getIntrinsicWidth() / 2) + 13, 0);

			this.setMarker(pinDrawable);
		}
	}
	
	public ListBookmarksFragment.BookmarkAndPin getPin() {
		return pin;
	}

	@Override
	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
		updateMarker();
	}

	@Override
	public boolean isShowLabel() {
		return showLabel;
	}
}
