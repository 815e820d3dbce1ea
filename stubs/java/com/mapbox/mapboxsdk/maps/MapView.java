/*
 * Gestures reach MapboxMap through the detector below, and each invalidate redraws from the map's
 * projection and style; of the lifecycle calls, only onStart and onStop do anything, passing on to
 * the location component.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.style.layers.Layer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Mapbox Maps SDK's MapView, whose map is drawn by a native renderer. This view
 * draws a plain background, the areas of the offline tile databases in a land colour, and then
 * the layers of the map's style (the app's fills, symbols and location puck). The map is ready
 * once the view has a size. A tap or long press goes to the map's click listeners, a drag pans
 * the camera (the camera is idle again when the finger is lifted).
 */
public class MapView extends View {

    private static final int BACKGROUND_COLOR = Color.rgb(220, 220, 220);
    private static final int LAND_COLOR = Color.rgb(242, 239, 233);

    private final MapboxMap mapboxMap;
    private final GestureDetector gestureDetector;
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final Paint landPaint = new Paint();
    private boolean ready;
    private boolean panning;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapboxMap = new MapboxMap(this);
        landPaint.setColor(LAND_COLOR);
        // Only taps, long presses and one-finger drags are recognised here, unlike the SDK's
        // MapView, which also zooms on pinch and double tap.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mapboxMap.onClick(new PointF(e.getX(), e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mapboxMap.onLongClick(new PointF(e.getX(), e.getY()));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                panning = true;
                mapboxMap.panBy(distanceX, distanceY);
                return true;
            }
        });
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (ready) {
            callback.onMapReady(mapboxMap);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!ready && w > 0 && h > 0) {
            post(() -> {
                ready = true;
                List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
                pendingCallbacks.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(mapboxMap);
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && panning) {
            panning = false;
            mapboxMap.notifyCameraIdle();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        Projection projection = mapboxMap.getProjection();
        for (LatLngBounds bounds : OfflineManager.getInstance(getContext()).getTileDatabaseBounds()) {
            LatLng[] corners = {
                    new LatLng(bounds.getLatNorth(), bounds.getLonWest()), new LatLng(bounds.getLatNorth(), bounds.getLonEast()),
                    new LatLng(bounds.getLatSouth(), bounds.getLonEast()), new LatLng(bounds.getLatSouth(), bounds.getLonWest())};
            Path path = new Path();
            for (int i = 0; i < corners.length; i++) {
                PointF point = projection.toScreenLocation(corners[i]);
                if (i == 0) {
                    path.moveTo(point.x, point.y);
                } else {
                    path.lineTo(point.x, point.y);
                }
            }
            canvas.drawPath(path, landPaint);
        }
        Style style = mapboxMap.getStyle();
        if (style != null) {
            for (Layer layer : style.getLayers()) {
                layer.draw(canvas, projection);
            }
        }
    }

    /**
     * This and the other empty lifecycle methods do nothing in this stub; the SDK's MapView needs
     * onCreate and onDestroy to set up and release its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
        mapboxMap.getLocationComponent().onStart();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
        mapboxMap.getLocationComponent().onStop();
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
