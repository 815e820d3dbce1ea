package com.elbedor.android.lib.poi.online;

import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.maps.MapProvider;

/** An area that places lie in: a map of the catalogue, by its map id, named as the catalogue names it. */
public class OnlineBoundary {

	private final String localizedName;

	private OnlineBoundary(String localizedName) {
		this.localizedName = localizedName;
	}

	/** Null when the catalogue has no such map. */
	public static OnlineBoundary queryById(int boundaryId) {
		try {
			return new OnlineBoundary(MapProvider.getInstance().getAvailableMap(boundaryId).getIName());
		} catch (NotAvailableException e) {
			return null;
		}
	}

	public String getLocalizedName() {
		return localizedName;
	}
}
