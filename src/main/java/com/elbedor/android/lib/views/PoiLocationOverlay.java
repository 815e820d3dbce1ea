/*
 * Draws one search-result location on the map. The marker depends on the location's count and on
 * the label state: a group shows its count in a white-text balloon with the multiple-entry pin,
 * and a single location shows either a plain pin or a balloon with its label. updateMarker builds
 * the marker in the constructor and again in setShowLabel, so the label state and the marker stay
 * in step.
 */
package com.elbedor.android.lib.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.PoiLocation;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.overlay.OverlayItem;

public class PoiLocationOverlay extends OverlayItem implements LabelShowableItem {



    private Activity activity;
    private boolean showLabel;
    private PoiLocation poiLocation;

    public boolean isGroup(){
        // PinsOverlay takes taps on groups without opening a label, so a group never reaches the
        // label state in that flow.
        return poiLocation.getCount()>1;
    }

    public PoiLocationOverlay(Activity activity, PoiLocation poiLocation) {
        // No title or snippet; updateMarker supplies the marker.
        super(new GeoPoint(poiLocation.getLatitude(), poiLocation.getLongitude()), null, null);

        this.activity = activity;
        this.poiLocation = poiLocation;
        updateMarker();


    }

    private void updateMarker(){
        String title;
        Drawable pin;
        Drawable marker;


        // Group markers do not depend on showLabel.
        if ( poiLocation.getCount() > 1){
            title = Integer.toString(poiLocation.getCount());
            pin = activity.getResources().getDrawable( R.drawable.map_overlay_mapentry_multiple );
            marker = activity.getResources().getDrawable( R.drawable.map_overlay_groupbg_patch );
            PorterDuff.Mode balloonMode = PorterDuff.Mode.DST_OVER;


            BalloonDrawable bd = new BalloonDrawable( title, marker, pin, 13 );
            bd.setColor( Color.WHITE );
            // Padding and balloon offsets are given in dp and converted to pixels for the screen
            // density.
            bd.setPadding( FrameworkHelper.fromDipToPx( 10 ) );
            bd.setTriangleHeight( 0 );
            bd.setBalloonOffsetX( FrameworkHelper.fromDipToPx( 20 ) );
            bd.setBalloonOffsetY( FrameworkHelper.fromDipToPx( 15 ) );
            if (balloonMode != null){
                bd.setBalloonMode( balloonMode );
            }
            setMarker( bd );

        }else{
            int horizontalPin;
            int verticalPin;

            pin = activity.getResources().getDrawable( R.drawable.map_overlay_mapentry );
            if (showLabel){
                // The plain pin's bounds from the unlabeled state are copied to the new pin, so
                // the pin keeps its place when the balloon opens.
                Drawable prevmarker = this.getMarker();
                if (prevmarker != null){
                    pin.setBounds(prevmarker.getBounds());
                }
                title = poiLocation.getLabel() ;
                if(title == null){
                    Logger.e("PoiLocationOverlay.updateMarker", "label was null for pin:" + pin);
                }
                marker = activity.getResources().getDrawable( R.drawable.shadowboxtrianglepatch );
                horizontalPin = 11;
                BalloonDrawable bd = new BalloonDrawable( title, marker, pin, horizontalPin );
                setMarker( bd );
            }else{
                verticalPin = pin.getIntrinsicHeight();
                horizontalPin = 11;

                // The bottom edge sits on the point and the pin shifts right by 11 px. Example:
                // for a 30 by 40 pin the bounds are left -4, top -40, right 26, bottom 0.
                pin.setBounds( pin.getIntrinsicWidth() /-2 + horizontalPin, -verticalPin, pin.getIntrinsicWidth() /2 +horizontalPin, 0 );
                setMarker( pin);
            }
        }
    }


    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
        // The marker is rebuilt at once, so the caller needs only a redraw to show the change.
        updateMarker();
    }

    public boolean isShowLabel() {
        return showLabel;
    }


    public PoiLocation getPoiLocation() {
        return poiLocation;
    }
}
