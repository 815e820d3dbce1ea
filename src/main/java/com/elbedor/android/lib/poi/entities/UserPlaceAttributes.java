/*
 * Keeps a place's user data, an id and a note, as a Persistable row that can also travel in a
 * Parcel. Instances come from an id for a new row, from a cursor over the attributes projection,
 * from a joined place cursor whose attribute columns follow the place columns, or from a Parcel.
 * The persisted flag decides whether toContentValues sends _id and whether getItemContentUri
 * returns a row URI. setItemContentUri sets that flag once persistence hands back a URI with the
 * same id.
 */
package com.elbedor.android.lib.poi.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.NonNull;

import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;

class UserPlaceAttributes extends Persistable implements Parcelable{

    public static final Parcelable.Creator<UserPlaceAttributes> CREATOR
            = new Parcelable.Creator<UserPlaceAttributes>() {
        public UserPlaceAttributes createFromParcel(Parcel in) {
            return new UserPlaceAttributes(in);
        }

        public UserPlaceAttributes[] newArray(int size) {
            return new UserPlaceAttributes[size];
        }
    };


    /**
     * Offset of the first attribute column in the joined place cursor; every column before it
     * belongs to the place projection.
     */
    private static final int FIRST_COLUMN = HubContract.Places.ProjectionWithUserPlaces.projection.length;

    private boolean persisted = false;

    private Long id; //the id of this user place

    private String note;


    /**
     * Starts unpersisted so the first save inserts with this id; Persistable gets null because
     * there is no cursor or parcel to read.
     */
    UserPlaceAttributes(Long idInDatabase){
        super(null);
        this.id = idInDatabase;
    }


    /**
     * Reads the fields in the exact order writeToParcel writes them, after the Persistable part;
     * changing one order without the other misreads the parcel.
     */
    private UserPlaceAttributes(Parcel in){
        super(in);
        persisted = (in.readByte() == 1);
        id = in.readLong();
        note = in.readString();
    }

    private UserPlaceAttributes(Cursor c){
        super(c, 2, 3, 4, -1);
        if(c.getColumnCount() != HubContract.UserPlaceAttributes.Projection.projection.length)
            throw new RuntimeException("Unexpected column count: " + c.getColumnCount() + ", expected " + HubContract.UserPlaceAttributes.Projection.projection.length);

        persisted = true;
        id = c.getLong(0);
        note = c.getString(1);
    }

    UserPlaceAttributes(Cursor c, long placeId){
        // The joined place projection places these attributes right after the place's columns.
        super(c, FIRST_COLUMN + 2, FIRST_COLUMN + 3, FIRST_COLUMN + 4, -1);
        // A projection whose length differs fails here at once instead of reading shifted columns.
        if(c.getColumnCount() != HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.projection.length)
            throw new RuntimeException("Unexpected column count: " + c.getColumnCount() + ", expected " + HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.projection.length);

        persisted = true;
        id = c.getLong(FIRST_COLUMN);
        // The attributes share the place's id, so a row whose id differs from placeId is rejected
        // rather than attached to the wrong place.
        if(id != placeId)
            throw new IllegalArgumentException("Cannot load a UserPlaceAttributes with an id different from the Place's id");
        note = c.getString(FIRST_COLUMN + 1);
    }



    void setId(Long _id){
        this.id = _id;
    }

    @Override
    protected void setItemContentUri(Uri uri) {
        // A null URI leaves the object unchanged; a non-null one must carry this object's id, e.g.
        // buildUri(42) for id 42, and then marks it persisted.
        if(uri != null){
            long newId = HubContract.UserPlaceAttributes.getId(uri);
            if(id != newId)
                throw new RuntimeException("got different id back from persistence?!");
            persisted = true;
        }
    }

    @Override
    protected Uri getItemContentUri() {
        return (persisted && id != null) ? HubContract.UserPlaceAttributes.buildUri(id) : null;
    }

    @Override
    @NonNull
    protected Uri getContentUri() {
        return HubContract.UserPlaceAttributes.getContentUri();
    }

    @Override
    protected ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // Only the first insert sets _id; once persisted, updates carry just the note, so the key
        // is never rewritten.
        if(!persisted)
            cv.put("_id", id);
        cv.put("note", note);
        return cv;
    }

    @Override
    @NonNull
    protected DeletionMode getDeletionMode() {
        return DeletionMode.NOT;
    }


    String getNote() {
        return note;
    }

    void setNote(String _note) {
        this.note = _note;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out);
        out.writeByte((byte) (persisted ? 1 : 0));
        out.writeLong(id);
        out.writeString(note);
    }

}
