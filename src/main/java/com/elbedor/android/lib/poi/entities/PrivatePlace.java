package com.elbedor.android.lib.poi.entities;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Parcel;

import com.elbedor.android.lib.hub.entities.HubPlace;

/** A place the user dropped on the map (Type.PRIVATE). */
class PrivatePlace extends PrivatePersistablePlace {

	PrivatePlace(String name, double lat, double lng, ContentResolver cr) {
		super(name, lat, lng, cr, Type.PRIVATE);
	}

	PrivatePlace(Parcel in, Type type) {
		super(in, type);
	}

	PrivatePlace(HubPlace place, ContentResolver cr) {
		super(place, cr);
	}

	PrivatePlace(Cursor c) {
		super(c);
	}
}
