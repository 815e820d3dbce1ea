package org.mapsforge.android.maps.overlay;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's mapsforge 0.2 fork: an ItemizedOverlay holding its items in a list;
 * items may be added and removed from any thread.
 */
public class ArrayItemizedOverlay extends ItemizedOverlay {
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();

	/** The default marker (may be null) is bound to stand centered on the item's point. */
	public ArrayItemizedOverlay(Drawable defaultMarker) {
		this(defaultMarker, true);
	}

	/** With alignMarker, the default marker is bound to stand centered on the item's point. */
	public ArrayItemizedOverlay(Drawable defaultMarker, boolean alignMarker) {
		super(alignMarker && defaultMarker != null ? boundCenterBottom(defaultMarker) : defaultMarker);
	}

	public void addItem(OverlayItem item) {
		synchronized (items) {
			items.add(item);
		}
		requestRedraw();
	}

	public void removeItem(OverlayItem item) {
		synchronized (items) {
			items.remove(item);
		}
		requestRedraw();
	}

	public void clear() {
		synchronized (items) {
			items.clear();
		}
		requestRedraw();
	}

	@Override
	int size() {
		synchronized (items) {
			return items.size();
		}
	}

	@Override
	protected OverlayItem createItem(int index) {
		synchronized (items) {
			return (index < items.size()) ? items.get(index) : null;
		}
	}
}
