package com.elbedor.android.lib.poi.entities;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Parcel;

import com.elbedor.android.lib.hub.entities.HubPlace;

/**
 * A place of the user's own, stored in the hub's places without needing a unique id; a new one
 * takes what the store already has of it (see queryLocalDb).
 */
public abstract class PrivatePersistablePlace extends Place {

	PrivatePersistablePlace(String name, double lat, double lng, ContentResolver cr, Type type) {
		super(type, name, lat, lng);
		loadFromLocalDb(cr);
	}

	PrivatePersistablePlace(Parcel in, Type type) {
		super(in, type);
	}

	PrivatePersistablePlace(HubPlace place, ContentResolver cr) {
		super(place, place.getType());
		loadFromLocalDb(cr);
	}

	PrivatePersistablePlace(Cursor c) {
		super(c);
	}

	@Override
	public boolean isPersistable() {
		return true;
	}
}
