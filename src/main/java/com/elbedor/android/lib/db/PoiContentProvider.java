/*
 * Serves search suggestions for points of interest and addresses through a read-only content
 * provider. query matches the suggestion URI and lowercases the typed text. It then asks
 * PoiProvider for the first page of results for the map last passed to setCurrentMapId, and turns
 * each result into a MatrixCursor row with the suggestion columns. The map id is static state
 * shared by every instance, so it must be set before a search runs; until then it is 0. Insert,
 * update and delete change nothing, and getType gives null.
 */
package com.elbedor.android.lib.db;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.maps.PoiType;
import com.elbedor.android.lib.maps.SortedPoi;
import com.elbedor.android.lib.ui.activities.InGuideSearchActivity;

import java.util.List;

public class PoiContentProvider extends ContentProvider {

    /**
     * Map that query searches; it is written only through setCurrentMapId.
     */
    private static int currentMapId;
    private static final int POI_SUGGESTIONS = 200;

    /**
     * The column order must match the Object arrays passed to addRow below: id, main text, second
     * line, icon resource, intent data.
     */
    private static final String[] COLUMNS = {
        "_id",
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_ICON_1,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA
    };

    public static String getAuthority(){
        return CityMaps2GoApplication.get().getAppPackageName()+".pois";
    }

    private static UriMatcher _sURIMatcher;

    /**
     * Built on the first call and then reused. It matches URIs of the form
     * <authority>/pois/search_suggest_query/<text>, where the last segment is the typed text.
     */
    public static UriMatcher getUriMatcher(){
        if (_sURIMatcher==null){
            _sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            _sURIMatcher.addURI(getAuthority(), "pois/"+SearchManager.SUGGEST_URI_PATH_QUERY+"/*", POI_SUGGESTIONS);
        }
        return _sURIMatcher;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.d("PoiContentProvider.query");
        switch (getUriMatcher().match(uri)){
            case POI_SUGGESTIONS:
            {
                // The last path segment is the typed text, which is passed on in lower case.
                String searchText = uri.getLastPathSegment().toLowerCase();
                try {
                    List<SortedPoi> result = PoiProvider.getInstance(getContext()).processSearchRequest(searchText, currentMapId, null, InGuideSearchActivity.Pagination.FirstPage);
                    MatrixCursor c = new MatrixCursor(COLUMNS);
                    for(SortedPoi sortedPoi : result){
                        Long rowId;
                        // Row ids keep the two kinds of result apart: a poi with id 42 gets 420,
                        // and an address with row id 42 gets 421.
                        if (sortedPoi.poi!=null){
                            // 0
                            rowId = sortedPoi.poi.getId()*10L;
                        } else if(sortedPoi.address!=null){
                            // 1
                            rowId = sortedPoi.address.getRowId()*10L+1L;
                        } else {
                            // Results with neither a poi nor an address produce no row.
                            continue;
                        }

                        String text1 = sortedPoi.getIName();
                        String text2 = null;
                        int drawableId = R.drawable.emptycat;
                        // The intent data URI is built on the bare authority string and carries
                        // mapId plus poiId and/or addressId as query parameters, e.g.
                        // ?mapId=5&poiId=42.
                        Uri.Builder builder = Uri.parse(getAuthority()).buildUpon();
                        builder.appendQueryParameter("mapId", Integer.toString(currentMapId));

                        if(sortedPoi.poi!=null){
                            builder.appendQueryParameter("poiId", Long.toString(sortedPoi.poi.getId()));
                        }
                        if(sortedPoi.address!=null){
                            builder.appendQueryParameter("addressId", Long.toString(sortedPoi.address.getRowId()));
                        }

                        // Only pois with a type get a second line of text and a type icon.
                        // Addresses keep a null second line and the emptycat icon.
                        PoiType type = sortedPoi.poi != null ? sortedPoi.poi.getType() : null;

                        if (sortedPoi.poi!=null){
                            if (type!=null){
                                text2 = type.getName();
                                drawableId = type.getDrawableResource();
                            }
                        } else if (sortedPoi.address!=null){
                        }
                        Uri uriData = builder.build();
                        c.addRow(new Object[]{rowId, text1, text2, drawableId, uriData});
                    }
                    return c;
                } catch (NotAvailableException e) {
                    // On NotAvailableException the error is reported and logged, and the query
                    // returns null instead of a cursor.
                    GoogleAnalyticsTracking.exception(e, false);
                    Logger.e("PoiContentProvider.query", e);
                }
                return null;
            }
            // URIs that do not match the suggestion pattern give null.
            default:
                return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }

    /**
     * query reads this value on every request, so it must be set before suggestions are asked for.
     */
    public static void setCurrentMapId(int currentMapId) {
        PoiContentProvider.currentMapId = currentMapId;
    }
}
