package com.elbedor.android.lib.poi.entities;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Parcel;

import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.android.lib.hub.entities.HubPlace;

/** A point of interest (Type.POI), known to the hub by its unique id. */
class PoiPlace extends Place {

	PoiPlace(HubPlace place, ContentResolver cr) {
		super(place, Type.POI);
		loadFromLocalDb(cr);
	}

	PoiPlace(MapObjectIndexable record, int offlineCategoryId, String locationDescription) {
		super(record, Type.POI, offlineCategoryId, locationDescription);
	}

	PoiPlace(Parcel in, Type type) {
		super(in, type);
	}

	PoiPlace(Cursor c) {
		super(c);
	}
}
