/*
 * Keeps three kinds of map items in one itemized overlay: stored pins and bookmarks as
 * PinOverlayItem, category or search results built by a background PoiLocationTask as
 * PoiLocationOverlay, and one tapped POI mark as PoiOverlayItem. init registers a ContentObserver
 * on the stored-entries and user-pin URIs so that every change runs reload, and onDestroy
 * unregisters it. reload rebuilds the items while keeping the current location results, and
 * records the sorted POI ids of the pins so that search results skip POIs that are already pinned.
 * Taps first open an item's label and then its detail screen, and a long press on empty map
 * inserts a new user pin.
 */
package com.elbedor.android.lib.views;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.NotificationHelper;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.activities.ListBookmarksFragment;
import com.elbedor.android.lib.db.LocalDataProvider;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.maps.AddressLocation;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.Poi;
import com.elbedor.android.lib.maps.PoiLocation;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.util.renderer.DeviceHelper;
import com.elbedor.android.util.renderer.Map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.ArrayItemizedOverlay;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.android.maps.overlay.OverlayItem;

public class PinsOverlay extends ArrayItemizedOverlay {


    /**
     * Below this zoom level a tap on empty map consumes the tap without any nearby-POI lookup.
     */
    private static final byte ZOOMLEVEL_MIN_POITOUCH = 15;
    private CityMaps2GoActivity activity;
    /**
     * Sorted POI ids of the current pins, with 0 for pins that have no POI. Sorting matters
     * because isPinForPoiVisible and the task both use Arrays.binarySearch. Example: pins for POIs
     * 42 and 7 plus one user pin give {0, 7, 42}.
     */
    private long[] pinnedIds = new long[0];
    /**
     * Items from the last finished PoiLocationTask; null until a task has finished.
     */
    private ArrayList<PoiLocationOverlay> locationPoints;
    /**
     * Ids of the POIs shown as location items, set by the task; null before the first run.
     */
    private TreeSet<Long> poiPinIds = null;
    private ContentObserver contentObserver;
    /**
     * The single item whose label is currently open, so that opening another label or clearing the
     * balloons can close it.
     */
    private LabelShowableItem locationLabelShown;
    /**
     * The single mark added by addPoiMark, which clearOverlayBalloons removes.
     */
    private OverlayItem poiMark;
    /**
     * The most recent task, cancelled when showPoiOverlay starts a newer one.
     */
    private PoiLocationTask lastTask;


    public PinsOverlay( CityMaps2GoActivity activity, Drawable defaultMarker ) {
        super( defaultMarker, false);
        this.activity = activity;
    }

    public void init(){
        // new Handler() binds to the calling thread's Looper, so init needs a thread with a
        // Looper, and onChange and reload run on it.
        contentObserver = new ContentObserver(new Handler()) {
            public void onChange( boolean selfChange ) {
                Logger.v("PinsOverlay", "pins changed..");
                reload();
            }
        };
        // With notifyForDescendants set to true, changes to URIs below either base URI also
        // trigger reload.
        activity.getContentResolver().registerContentObserver(LocalDataProvider.buildStoredEntriesUri(), true, contentObserver);
        activity.getContentResolver().registerContentObserver(LocalDataProvider.buildUserPinUri(), true, contentObserver);
        reload();
    }

    public void onDestroy(){
        // Null when init was never called.
        if (contentObserver != null){
            Logger.v("PinsOverlay.onDestroy","unregistering content observer ..");
            activity.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }


    @Override
    public void clear() {
        Logger.v("PinsOverlay.clear");
        super.clear();
        // The item's label flag is reset before the reference is dropped, because reload may add
        // the same item again and it would still draw its balloon.
        if (locationLabelShown != null){
            locationLabelShown.setShowLabel(false);
            locationLabelShown = null;
        }

        // The list is only replaced when it already exists, so locationPoints stays null until a
        // PoiLocationTask has run. reload keeps the list it held before this call and re-adds its
        // items.
        if (locationPoints != null){
            locationPoints = new ArrayList<PoiLocationOverlay>();
        }
    }

    public void reload(){
        Logger.v("PinsOverlay.reload");
        // The list is saved before clear replaces it and then restored, so location results
        // survive a reload of the pins.
        ArrayList<PoiLocationOverlay> points = locationPoints;
        clear();
        locationPoints = points;
        if (locationPoints != null){
            Logger.d("PinsOverlay.reload","found "+locationPoints.size()+" locationPoins");
            for (PoiLocationOverlay overlay : locationPoints){
                addItem( overlay );
            }
        }

        List<ListBookmarksFragment.BookmarkAndPin> pins = LocalDataProvider.findPins(activity);
        long[] pinnedIds = new long[ pins.size() ];
        int pos = 0;

        for (ListBookmarksFragment.BookmarkAndPin pin : pins){
            addItem( new PinOverlayItem( pin, activity )  );
            // Pins without a POI store 0, so every slot of the array is filled and its length
            // equals pins.size().
            if (pin.getPoi() != null){
                pinnedIds[pos++] = pin.getPoi().getId();
            }else{
                pinnedIds[pos++] = 0l;
            }
        }
        // Must stay sorted for the binary searches in isPinForPoiVisible and PoiLocationTask.
        Arrays.sort(pinnedIds);
        this.pinnedIds = pinnedIds;
        Logger.d("PinsOverlay.reload","Requesting redraw ... "+pins.size());
        requestRedraw();
    }


    @Override
    protected void drawOverlayBitmap( Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel ) {
        super.drawOverlayBitmap(canvas, drawPosition, projection, drawZoomLevel);
    }


    @Override
    public boolean onTap( GeoPoint geoPoint, MapView mapView ) {
        Logger.v("PinsOverlay.onTap");
        // A true result means the base overlay hit an item and onTap(int) handled it; the code
        // below runs only for taps on empty map.
        boolean ret = super.onTap( geoPoint, mapView );
        if (!ret){
            if (locationLabelShown != null){
                locationLabelShown.setShowLabel(false);
                locationLabelShown = null;
                requestRedraw();

            }
            activity.showMap();
            clearOverlayBalloons();
            // Example: at zoom 14 the tap is consumed with no lookup; at 15 or above the nearest
            // POI is looked up.
            if (mapView.getZoomLevel() < ZOOMLEVEL_MIN_POITOUCH){
                ret = true;
            }else{
                try {
                    Poi poi = PoiProvider.getInstance().getNearbyPoi( geoPoint, mapView );
                    if (poi != null) {
                        Logger.d("ElbedorOverlay.onTap", "poi:" + poi.getName() + ", position has been touched");
                        //check pin availability

                        if (activity.getMapFragment().isPinForPoiVisible( poi.getId() )){
                            ret = false;
                        }else{
                            addPoiMark( poi, null );
                            ret = true;
                        }

                    } else {
                        Logger.d("ElbedorOverlay.onTap", "empty map space has been touched, cleanup");
                        ret = false;
                    }
                } catch (NotAvailableException e) {
                    Logger.e("ElbedorOverlay.onTap", e);
                    ret = false;
                }
            }
        }
        return ret;


    }

    public void showBookmarks(){
        Logger.v("PinsOverlay.showBookmarks");
        List<ListBookmarksFragment.BookmarkAndPin> pins = LocalDataProvider.findBookmarks( activity );
        long[] pinnedIds = new long[ pins.size() ];
        int pos = 0;

        for (ListBookmarksFragment.BookmarkAndPin pin : pins){
            addItem( new PinOverlayItem( pin, activity )  );
            if (pin.getPoi() != null){
                pinnedIds[pos++] = pin.getPoi().getId();
            }else{
                pinnedIds[pos++] = 0l;
            }
        }
    }

    public void showPoiOverlay( Bundle bundle ){
        Logger.v("PinsOverlay.showPoiOverlay" );
        if (bundle != null){
            ElbedorMapView mapView = activity.getMapView();
            // "cat" and "level" select the category; a missing key reads as 0.
            int catId= bundle.getInt("cat");
            int catLevel = bundle.getInt("level");

            String query = null;
            String action = bundle.getString("action");
            // A query is sent only for search intents; other actions query by category alone.
            if ("android.intent.action.SEARCH".equals(action)){
                query = bundle.getString("query");

            }

            double accuracy=0d;

            Logger.d("PinsOverlay.showPoiOverlay", "zoom level: " + mapView.getZoomLevel() + " - max zoomlevel: " + mapView.getMaxZoomLevel() + "," + "catId:" + catId + "," + "catLevel:" + catLevel);

            // At the maximum zoom level accuracy stays 0. Otherwise it is the longitude span of
            // 160 dp at the current zoom: at density 2.0 tileSize is 320 px, and accuracy is the
            // longitude difference between pixels 0 and 320 on the top row.
            if (mapView.getZoomLevel() != mapView.getMaxZoomLevel()){
                int tileSize = (int) (160.0 *  DeviceHelper.getInstance().getDeviceDensity());
                GeoPoint p1 = mapView.getProjection().fromPixels(0, 0);
                GeoPoint p2 = mapView.getProjection().fromPixels(tileSize ,0);
                accuracy = p2.getLongitude() - p1.getLongitude();
            }

            // The geographic point under the middle of the view.
            GeoPoint center = mapView.getProjection().fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
            Logger.d("PinsOverlay.showPoiOverlay", "getting pois with accuracy "+accuracy);

            if (lastTask != null){
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the older
                // results are never swapped in over newer ones.
                lastTask.cancel(true);
            }



            try {
                Map centerMap = mapView.getCenterMap();
                // With no map under the center no task starts, and lastTask still refers to the
                // cancelled task.
                if (centerMap != null){
                    PoiLocationTask task = new PoiLocationTask(MapProvider.getInstance().getDownloadedMap(centerMap.getId()), catId, catLevel, center, query, accuracy, this);
                    lastTask = task;
                    task.execute();
                }
            } catch (NotAvailableException e) {
                // getDownloadedMap and getCenterMap failures are only logged; the current location
                // items stay on the map.
                Logger.e("PinsOverlay.PoiLocationTask", e);
            }
        }

    }



    @Override
    protected boolean onTap( int index ) {
        Logger.v("PinsOverlay.onTap","index:"+index);
        // Looks up the tapped item by its index in the overlay's item list.
        OverlayItem item = createItem( index );
        if (item instanceof PoiLocationOverlay){
            Logger.d("PinsOverlay.onTap", "PoiLocationOverlay item" );
            PoiLocationOverlay loc = (PoiLocationOverlay) item;
            // A group has a count above 1 and takes the tap without opening a label or screen.
            if (loc.isGroup()){
                return true;
            }
            // The first tap shows the label and the second tap opens the detail screen.
            // With no map under the center the tap is not consumed.
            if (loc.isShowLabel()){
                Map centerMap = activity.getMapView().getCenterMap();
                if (centerMap == null){
                    return false;
                }
                CityMaps2GoActivity.startViewPoiActivity(activity, centerMap.getId(), loc.getPoiLocation().getUlmonid(), loc.getPoiLocation().getAddressId());
            }else{
                activity.getMapFragment().clearOverlayBalloons();
                loc.setShowLabel(true);
                locationLabelShown = loc;
            }
            requestRedraw();
        }else if (item instanceof PinOverlayItem){
            PinOverlayItem pinOverlayItem = (PinOverlayItem) item;
            Logger.d("PinsOverlay.onTap", "PinOverlayItem item " + pinOverlayItem.getPin() );
            if (pinOverlayItem.isShowLabel()){
                ListBookmarksFragment.BookmarkAndPin pin = pinOverlayItem.getPin();
                // Pins with a POI open the POI screen for the map under the center; pins without
                // one open the user-pin screen by its URI.
                if (pin.getPoi() != null){
                    Map centerMap = activity.getMapView().getCenterMap();
                    if (centerMap == null){
                        return false;
                    }
                    CityMaps2GoActivity.startViewPoiActivity( activity, centerMap.getId(), pin.getPoi().getMm_object_id(), pin.getAddressId() );

                }else{
                    CityMaps2GoActivity.startViewUserPinActivity( activity, pin.getUserPin().getUri() );
                }
            }else{
                // Any other open label or tap mark is closed before this pin's label opens, so
                // only one label shows at a time.
                activity.getMapFragment().clearOverlayBalloons();
                pinOverlayItem.setShowLabel(true);
                locationLabelShown = pinOverlayItem;

            }
            requestRedraw();

        }else if (item instanceof PoiOverlayItem){
            Logger.d("ElbedorOverlay.onTap","a poi item has been touched");
            PoiOverlayItem poiItem = (PoiOverlayItem) item ;
            Logger.d("ElbedorOverlay.onTap","name:"+poiItem.getPoi().getName()+",id:"+poiItem.getPoi().getId());
            Map map = activity.getMapView().getCenterMap();
            if(map == null){
                return false;
            }
            CityMaps2GoActivity.startViewPoiActivity(activity, map.getId(), poiItem.getPoi().getId(), poiItem.getAddressId());
        }


        // Taps on any other item type are consumed as well.
        return true;
    }

    public void clearOverlayBalloons() {
        Logger.v("PinsOverlay.clearOverlayBalloons");
        if (locationLabelShown != null){
            locationLabelShown.setShowLabel(false);
            locationLabelShown = null;
            requestRedraw();


        }
        if (poiMark != null){
            // addPoiMark calls this first, so the overlay never holds more than one tap mark.
            removeItem(poiMark);
            poiMark = null;
        }
    }



    @Override
    public boolean onLongPress(GeoPoint geoPoint, MapView mapView) {
        Logger.v("PinsOverlay.onLongPress","long pressing on pins..");
        boolean hit = super.onLongPress(geoPoint, mapView);
        Logger.d("PinsOverlay.onLongPress","hit:"+hit);
        // A user pin is inserted only on empty map. The insert uses the user-pin URI that init
        // observes, so a change notification from the provider runs reload and shows the new pin.
        if (!hit){
            ContentValues cv = new ContentValues();
            cv.put( "object_name", activity.getString( R.string.my_pin ));
            cv.put( "bookmarked", false );
            cv.put( "pinned", true );
            cv.put( "latitude", geoPoint.getLatitude() );
            cv.put( "longitude", geoPoint.getLongitude() );
            activity.getContentResolver().insert(LocalDataProvider.buildUserPinUri(), cv );
        }
        return hit;
    }

    public void clearAll() {
        Logger.d("PinsOverlay.clearAll");
        clear();
    }

    /**
     * Carries the query inputs given to its constructor into the background thread. overlay is the
     * PinsOverlay that started it and is redrawn when the results are in.
     */
    private class PoiLocationTask extends AsyncTask<Object,Object,Boolean>{


        public com.elbedor.android.lib.maps.Map map;

        public int catId;
        public int catLevel;
        public GeoPoint center;
        public String query;
        public double accuracy;
        public Overlay overlay;
        private ArrayList<PoiLocationOverlay> newPoints;
        private TreeSet<Long> newPoiPinIds;

        /**
         * Runs off the UI thread and only builds the new location items; onPostExecute swaps them
         * into the overlay and locationPoints. It checks cancellation before each step, so a newer
         * task can stop it part way.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            List<PoiLocation> poiLocations;
            try {
                if (isCancelled()){
                    return false;
                }
                poiLocations = PoiProvider.getInstance().getPoiLocations(map, catId, catLevel, center, query, accuracy);
                if (isCancelled()){
                    return false;
                }
            } catch (NotAvailableException e) {
                Logger.e("PinsOverlay.doInBackground", e);
                return false;
            }
            if (isCancelled()){
                return false;
            }
            ArrayList<PoiLocationOverlay> points = new ArrayList<PoiLocationOverlay>();
            TreeSet<Long> poiPins = new TreeSet<Long>();
            for (PoiLocation loc: poiLocations){
                if (isCancelled()){
                    return false;
                }

                long elbedorId = loc.getUlmonid();
                // Example: with pinnedIds {0, 7, 42}, id 7 gives index 1 and is skipped, while id
                // 9 gives a negative insertion point and becomes a location item.
                if (Arrays.binarySearch( pinnedIds, elbedorId ) > -1){
                    //this poi is already shown in the pins layer
                    continue;
                }else{
                    poiPins.add( loc.getUlmonid() );
                    PoiLocationOverlay location = new PoiLocationOverlay(activity, loc);
                    points.add( location );
                }
            }
            newPoints = points;
            newPoiPinIds = poiPins;
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A false result here comes from NotAvailableException, since a cancelled task never
            // reaches onPostExecute.
            if (!result){
                NotificationHelper.showError(R.string.common_error_occured, activity);
            }else{
                // Only the previous location items are removed; pins and the tap mark stay.
                if (locationPoints != null){
                    for (PoiLocationOverlay location : locationPoints){
                        removeItem(location);
                    }
                }
                locationPoints = newPoints;
                for (PoiLocationOverlay location : newPoints){
                    addItem( location );
                }
                // Assigned together with locationPoints, so isPinForPoiVisible matches the items
                // on the map.
                poiPinIds = newPoiPinIds;
                overlay.requestRedraw();
            }
        }

        public PoiLocationTask(com.elbedor.android.lib.maps.Map map, int catId, int catLevel, GeoPoint center, String query, double accuracy, Overlay overlay) {
            this.map = map;
            this.catId = catId;
            this.catLevel = catLevel;
            this.center = center;
            this.query = query;
            this.accuracy = accuracy;
            this.overlay = overlay;
        }
    }

    public boolean isPinForPoiVisible( long poiElbedorId ) {
        // True when the id belongs to a pin, through binary search on the sorted array, or to a
        // location item from the last task.
        return Arrays.binarySearch(pinnedIds, poiElbedorId) > -1 || ( poiPinIds != null && poiPinIds.contains( poiElbedorId ));
    }

    public void addPoiMark(Poi poi, AddressLocation address) {
        // Closes any open label and removes the previous mark before the new one is added.
        clearOverlayBalloons();
        PoiOverlayItem item = new PoiOverlayItem(poi, address);
        // An address label takes precedence over the POI name; a null label is only logged, and
        // the balloon is built anyway.
        String label = (address == null) ? poi.getINameTrimmed() : address.getLabel();
        if(label == null){
            Logger.e("PinsOverlay.addPoiMarker", "label was null for poi:" + poi + ", address:" + address);
        }
        item.setMarker(new BalloonDrawable(label, activity.getResources().getDrawable(R.drawable.shadowboxtrianglepatch)));
        addItem(item);
        poiMark = item;
    }
}
