/*
 * An address place of type ADDR that, when built from a name, coordinates and address text, gets
 * fixed offline and online category ids and the address as its location description. Its
 * local-database lookup falls back to matching user places on rounded coordinates plus name.
 */
package com.elbedor.android.lib.poi.entities;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubPlace;

import java.util.Locale;

class AddressPlace extends PrivatePersistablePlace {

    public static final Parcelable.Creator<Place> CREATOR = new PlaceFactory();

    AddressPlace(String name, double lat, double lng, String address, ContentResolver cr) {
        super(name, lat, lng, cr, Type.ADDR);
        internalSetOfflineCategoryId(15);
        internalSetOnlineCategoryIds("4bf58dd8d48988d1f993_ulm");
        super.internalSetLocationDescription(address);
    }

    AddressPlace(Parcel in, Type poiType) {
        super(in, poiType);
    }

    AddressPlace(HubPlace place, ContentResolver cr) {
        super(place, cr);
    }

    AddressPlace(Cursor cursor) {
        super(cursor);
    }
    
    @Override
    Cursor queryLocalDb(ContentResolver cr) {
       // The fallback runs only when the parent lookup returns no cursor.
       Cursor c = super.queryLocalDb(cr);
       if (c == null) {
	       // Locale.US keeps a dot as decimal separator so the marker matches SQLite printf, e.g.
	       // 48.13749, 11.57512 and "Home" give "48.137,11.575,Home".
	       final String marker = String.format(Locale.US, "%.3f,%.3f,%s", getLat(), getLng(), getName());
	       // The selection rebuilds the same string from each row and compares it with the bound
	       // marker, so any user place with the same name whose coordinates round to the same
	       // three decimals matches.
	       c = cr.query(
	               HubContract.Places.buildUserPlacesUri(),
	               HubContract.Places.ProjectionWithUserPlaces.projection,
           		"(printf(\"%.3f,%.3f,%s\",places.latitude,places.longitude,places.name))=?",
	               new String[] { marker },
	               null);          
       }

       return c;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
       // Only delegates, so the parcel layout is the parent's.
       super.writeToParcel(out, flags);
    }
}
