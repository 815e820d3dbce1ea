/*
 * Exposes the MAPS table of DownloadedMapsDatabase through a ContentProvider whose authority is
 * the application package name plus ".DownloadedMapsProvider". onCreate builds the database
 * helper, and insert, delete and query open the database from it. Insert and delete notify
 * observers after writing, and query registers its cursor for the requested URI. Queries accept
 * the collection path, optionally filtered by latitude and longitude query parameters, or the
 * collection path followed by a numeric map id.
 */
package com.elbedor.android.lib.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;

public class DownloadedMapsProvider extends ContentProvider {

	public DownloadedMapsDatabase mapDb;
	public static final int DOWNLOADEDMAPS = 100;
	public static final int DOWNLOADEDMAP_ID = 110;
	private static UriMatcher _sURIMatcher;
	private static final String BASE_PATH = "downloadedMaps";
	
	/**
	 * Built on the first call and then reused, with the authority read from the application at
	 * that moment. "#" matches one numeric path segment, so ".../downloadedMaps/42" maps to
	 * DOWNLOADEDMAP_ID.
	 */
	public static UriMatcher getUriMatcher() {
		if(_sURIMatcher==null)
		{
	        _sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	        _sURIMatcher.addURI(getAuthority(), BASE_PATH, DOWNLOADEDMAPS);
	        _sURIMatcher.addURI(getAuthority(), BASE_PATH + "/#", DOWNLOADEDMAP_ID);
		}
        return _sURIMatcher;
    }
	
	    
    public static String getAuthority() {
    	return CityMaps2GoApplication.get().getAppPackageName() + ".DownloadedMapsProvider";
    }
        
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/downloadedMap";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/downloadedMap";

    public static Uri getContentUri() {
		String resToParse = ContentResolver.SCHEME_CONTENT + "://" + getAuthority() + "/" + BASE_PATH;
		Logger.d("DownloadedMapsProvider.getContentUri", "returning uri parsed from " + resToParse);
    	return Uri.parse(resToParse);
    }

    @Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
    	Logger.v("DownloadedMapsProvider.delete", "deleting");
		SQLiteDatabase db = mapDb.getWritableDatabase();
	    int count;
	    String id = uri.getLastPathSegment();
	    // The row is chosen only by comparing the URI's last segment with MAP_ID; the caller's
	    // selection and selectionArgs are not used.
	    count = db.delete(DownloadedMapsDatabase.TABLE_MAPS, DownloadedMapsDatabase.COL_ID + "=?", id == null ? null : new String[] { id });
	    getContext().getContentResolver().notifyChange(uri, null);	
	    return count;
	}

	@Override
	public String getType(Uri arg0) {
		return null;
	}


	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Logger.v("DownloadedMapsProvider.insert", "inserting");
		SQLiteDatabase db = mapDb.getWritableDatabase();	    
	    // The insert call returns the new row id, or -1 if the row could not be inserted. That
	    // value becomes the last segment of the returned URI.
	    long iid = db.insert(DownloadedMapsDatabase.TABLE_MAPS, null, values);	    
	    // Observers of the collection URI are told about the new row, whatever URI was passed in.
	    getContext().getContentResolver().notifyChange(getContentUri(), null);
	    return Uri.withAppendedPath(getContentUri(), Long.toString(iid) );
	}


	@Override
	public boolean onCreate() {
		// Only the helper is created here; each provider method asks it for a database when it
		// runs.
		mapDb = new DownloadedMapsDatabase(getContext());
		return true;
	}

	
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		 SQLiteQueryBuilder qb = new SQLiteQueryBuilder();  	     
	     qb.setTables(DownloadedMapsDatabase.TABLE_MAPS);
	     Logger.v("DownloadedMapsProvider.query", "uri:" + uri);
	
	     int uriType = getUriMatcher().match(uri);
	     switch (uriType) {	   
				case DOWNLOADEDMAP_ID:
					 Logger.d("DownloadedMapsProvider.query", "type:downloaded_mapid");
					 // Filters on MAP_ID, not on the _id column.
					 qb.appendWhere(DownloadedMapsDatabase.COL_ID + "=" + uri.getLastPathSegment());
					 break;
				case DOWNLOADEDMAPS:
					String longitudeStrRequested = uri.getQueryParameter("longitude");
					String latitudeStrRequested = uri.getQueryParameter("latitude");
					// The bounding-box filter applies only when both parameters are present; with
					// one or none, the whole table is queried.
					if (longitudeStrRequested != null && latitudeStrRequested != null) {
						qb.appendWhereEscapeString(latitudeStrRequested);
						// Example: latitude=48.1 and longitude=11.5 give '48.1' BETWEEN
						// COORD2_LATITUDE AND COORD1_LATITUDE AND '11.5' BETWEEN COORD1_LONGITUDE
						// AND COORD2_LONGITUDE. Because BETWEEN takes the lower bound first, a map
						// matches only when COORD2_LATITUDE holds its lower latitude and
						// COORD1_LONGITUDE its lower longitude.
						qb.appendWhere(" BETWEEN " + DownloadedMapsDatabase.COL_COORD2_LAT + " AND " + DownloadedMapsDatabase.COL_COORD1_LAT);
						qb.appendWhere(" AND ");
						qb.appendWhereEscapeString(longitudeStrRequested);
						qb.appendWhere(" BETWEEN " + DownloadedMapsDatabase.COL_COORD1_LONG + " AND " + DownloadedMapsDatabase.COL_COORD2_LONG + " ");
					
					}
					Logger.d("DownloadedMapsProvider.query", "no filter");
					break;			
				default:
					Logger.d("DownloadedMapsProvider.query", "unknown uri");
	    			throw new IllegalArgumentException("Unknown URI");
	     }
	 
	
		
	     Logger.d("DownloadedMapsProvider.query", "querying");
	     // SQLiteQueryBuilder joins the caller's selection to the WHERE text appended above with
	     // AND.
	     Cursor c = qb.query(mapDb.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);	   	   	    
	     Logger.d("DownloadedMapsProvider.query", "query done");
	     // Lets the cursor learn of changes reported for this same URI.
	     c.setNotificationUri(getContext().getContentResolver(), uri);

	     return c;
	}





	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Gives direct access to the helper's databases, outside the ContentResolver and its change
	 * notifications.
	 */
	public SQLiteDatabase getReadableDatabase() {
		return mapDb.getReadableDatabase();

	}
	
	public SQLiteDatabase getWriteableDatabase() {
		return mapDb.getWritableDatabase();

	}

		
}
