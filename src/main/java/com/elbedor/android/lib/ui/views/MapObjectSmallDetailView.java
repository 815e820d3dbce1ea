/*
 * Shows a compact detail panel for one selected map object. showMapObjectInfo fills in the title,
 * the distance and category line, the pin icon and the save button, then makes the view visible.
 * When the object's id is positive, it also registers a ContentObserver on that object's URI. Any
 * change there calls reloadMapObject, which queries the row again and passes it back into
 * showMapObjectInfo. While the view is attached to a window, a local broadcast receiver refreshes
 * the distance text on "location_update". The save button toggles the saved flag, writes it
 * through HubDb, and may ask the host to hide the panel through the hide listener.
 */
package com.elbedor.android.lib.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.db.HubDescriptor;
import com.elbedor.android.lib.model.MapObject;

public class MapObjectSmallDetailView extends LinearLayout implements View.OnClickListener {

    private TextView tvMapObjectTitle;
    private TextView tvMapObjectSub;
    private ImageView ivMapObjectIcon;
    private LinearLayout llBtnSave;
    private View vMapObjectDivider;
    private TextView tvSave;

    /**
     * The object currently shown, or null when nothing is shown. Click handling, reloads and
     * distance updates all check it and do nothing while it is null.
     */
    private MapObject selectedMapObject;
    /**
     * The first map id of the shown object, set in showMapObjectInfo and passed to both HubDb
     * re-queries.
     */
    private int currMapId;

    private View.OnClickListener mClickListener;
    private View.OnClickListener mHideClickListener;

    /**
     * A Handler built with no arguments uses the looper of the thread that creates this view, so
     * change callbacks arrive on that thread. Both overloads do the same reload.
     */
    private ContentObserver observer = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            Logger.i("MapObjectSmallDetailView.reloadMapObject", "selfChange: " + selfChange);
            reloadMapObject();
        }

        @Override
        public void onChange(boolean selfChange, Uri updatedUri) {
            Logger.i("MapObjectSmallDetailView.reloadMapObject", "selfChange: " + selfChange + ", uri: " + updatedUri);
            reloadMapObject();
        }
    };

    public MapObjectSmallDetailView(Context context) {
        super(context);
        init();
    }

    public MapObjectSmallDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The layout is inflated into this view first, because the findViewById lookups below only
     * find children after that.
     */
    private void init() {
        inflate(getContext(), R.layout.view_map_object_small_detail, this);
        tvMapObjectTitle = (TextView) findViewById(R.id.tvMapObjectTitle);
        tvMapObjectSub = (TextView) findViewById(R.id.tvMapObjectSub);
        ivMapObjectIcon = (ImageView) findViewById(R.id.ivMapObjectIcon);
        llBtnSave = (LinearLayout) findViewById(R.id.llBtnSave);
        vMapObjectDivider = findViewById(R.id.vMapObjectDivider);
        tvSave = (TextView) findViewById(R.id.tvBtnSaveTitle);

        // Taps on the whole panel reach the detail listener only while an object is selected and a
        // listener is set.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedMapObject != null && mClickListener != null) {
                    mClickListener.onClick(v);
                }
            }
        });
        // Save-button taps go to this class's onClick, which filters them by view id.
        llBtnSave.setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        // The receiver is registered while the view is attached to a window and unregistered when
        // it is detached.
        filter.addAction("location_update");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * Clearing the selection makes later observer or location callbacks no-ops, because both paths
     * check selectedMapObject for null.
     */
    public void hideMapObjectInfo() {
        setVisibility(View.GONE);
        getContext().getContentResolver().unregisterContentObserver(observer);
        selectedMapObject = null;
    }

    /**
     * The object must have at least one map id, because get(0) fails on an empty list. Reloads
     * call this method again with the fresh row.
     */
    public void showMapObjectInfo(MapObject mapObject) {
        currMapId = mapObject.getMapIds().get(0);
        Logger.i("MapObjectSmallDetailView.showMapObjectInfo", "mapObject id: " + mapObject.getId());
        // Unregistering before any re-registration keeps at most one observer registration, even
        // though each reload comes back through this method.
        getContext().getContentResolver().unregisterContentObserver(observer);
        Logger.i("MapObjectSmallDetailView.showMapObjectInfo", "unregister Observer");

        selectedMapObject = mapObject;
        tvMapObjectTitle.setText(selectedMapObject.getName());
        setSaveSelected(selectedMapObject.isSaved());

        // The distance uses a location no older than ten minutes, or null if there is none.
        updateMapObjectDistace(getRecentLocation());
        selectedMapObject.getDistance(null);

        // Icon choice: an unsaved object gets the generic selected pin, a saved POI gets its POI
        // type icon, and any other saved object gets the user pin.
        if (!selectedMapObject.isSaved()) {
            ivMapObjectIcon.setImageResource(R.drawable.ic_poipin_selected);
        } else {
            if (selectedMapObject.getPoi() != null) {
                ivMapObjectIcon.setImageResource(selectedMapObject.getPoi().getType().getPoiIconDrawableResource());
            } else {
                ivMapObjectIcon.setImageResource(R.drawable.ic_userpin_selected);
            }
        }

        // The save button and divider are hidden only for an unsaved object that has an address
        // location. A saved object always keeps the button, so it can be removed again.
        if (selectedMapObject.getAddressLocation() == null || selectedMapObject.isSaved()) {
            llBtnSave.setVisibility(View.VISIBLE);
            vMapObjectDivider.setVisibility(View.VISIBLE);
        } else {
            llBtnSave.setVisibility(View.GONE);
            vMapObjectDivider.setVisibility(View.GONE);
        }

        setVisibility(View.VISIBLE);


        // Only ids above zero get an observer. Objects with id 0 are refreshed through
        // reloadMapObjectByPoiId instead.
        if (selectedMapObject != null && selectedMapObject.getId() > 0) {
            getContext().getContentResolver().registerContentObserver(
                    HubDescriptor.MapObject.getContentUriForId(selectedMapObject.getId()), true, observer);
            Logger.i("MapObjectSmallDetailView.showMapObjectInfo", "register Observer for id: " + selectedMapObject.getId());
        }
    }

    /**
     * A null query result leaves the panel showing the old data.
     */
    private void reloadMapObject() {
        if (selectedMapObject != null) {
            MapObject updatedMapObject = HubDb.queryMapObjectById(getContext().getContentResolver(), currMapId, selectedMapObject.getId());
            if (updatedMapObject != null) {
                Logger.i("MapObjectSmallDetailView.reloadMapObject", "updatedMapObject: " + updatedMapObject.toString());
                showMapObjectInfo(updatedMapObject);
            }
        }
    }

    /**
     * Applies only to objects with id 0, looking them up by POI id instead. If the row found has a
     * positive id, showMapObjectInfo then registers the observer for it.
     */
    public void reloadMapObjectByPoiId() {
        if (selectedMapObject != null && selectedMapObject.getId() == 0) {
            MapObject updatedMapObject = HubDb.queryMapObjectByPoiId(getContext().getContentResolver(), currMapId, selectedMapObject.getPoiId());
            if (updatedMapObject != null) {
                Logger.i("MapObjectSmallDetailView.reloadMapObjectByPoiId", "updatedMapObject: " + updatedMapObject.toString());
                showMapObjectInfo(updatedMapObject);
            }
        }
    }

    public MapObject getSelectedMapObject() {
        return selectedMapObject;
    }

    public void setOnDetailClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    public void setOnHideClickListener(View.OnClickListener listener) {
        mHideClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llBtnSave) {
            onSaveButtonClick();
        }
    }

    /**
     * The flag is flipped in memory before the write, so the object passed to HubDb already
     * carries the new state.
     */
    private void onSaveButtonClick() {
        if (selectedMapObject != null) {
            boolean saved = !selectedMapObject.isSaved();
            selectedMapObject.setSaved(saved);

            // useLabel is true only when un-saving. For example, a saved object becomes unsaved,
            // so saved is false and useLabel is true.
            boolean useLabel = saved ? false : true;
            Uri uri = HubDb.insertOrUpdateMapObject(getContext().getContentResolver(), selectedMapObject, useLabel);
            // On a successful write, an id-0 object is re-read by POI id, and observers of the
            // label-to-map-object join URI are told that it changed.
            if (uri != null) {
                reloadMapObjectByPoiId();
                getContext().getContentResolver().notifyChange(HubDescriptor.Label.CONTENT_URI_JOINED_MAPOBJECTS, null);
            }
            // After un-saving an object without a POI, the host is asked to hide the panel, with
            // the save button passed as the clicked view.
            if (!saved && selectedMapObject.getPoi() == null) {
                if (mHideClickListener != null) {
                    mHideClickListener.onClick(llBtnSave);
                }
            }
        }
    }

    /**
     * Keeps the button's selected state and its add/remove text in step with the saved flag.
     */
    private void setSaveSelected(boolean selected) {
        llBtnSave.setSelected(selected);
        tvSave.setText(selected ? R.string.remove_save : R.string.add_save);
    }

    /**
     * 10 * 60 * 1000 = 600000 ms, so locations older than ten minutes are rejected. The result is
     * null when no LocationEngine is available.
     */
    private Location getRecentLocation() {
        LocationEngine locationEngine = LocationEngine.getInstance(getContext());
        return locationEngine != null ? locationEngine.getRecentLocation(10 * 60 * 1000) : null;
    }

    /**
     * Builds the subtitle as "distance - category", or just the category when the formatted
     * distance is empty.
     */
    private void updateMapObjectDistace(Location location) {
        if (selectedMapObject != null) {
            String formattedDistance = UnitHelper.getFormattedDistance(getContext(), selectedMapObject.getDistance(location));
            if (StringHelper.isEmpty(formattedDistance)) {
                tvMapObjectSub.setText(getCategoryName());
            } else {
                tvMapObjectSub.setText(formattedDistance + " - " + getCategoryName());
            }
        }
    }

    /**
     * Returns the POI type name, falls back to the saved-place string for non-POI objects, and
     * returns an empty string when nothing is selected.
     */
    private String getCategoryName() {
        return selectedMapObject != null ? (selectedMapObject.getPoi() != null ? selectedMapObject.getPoi().getType().getName() : getContext().getString(R.string.saved_place)): ""; 
    }
    
    /**
     * Reacts only to "location_update", recomputing the distance from the most recent location.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i("MapObjectSmallDetailView", "onReceive(): " + action);
            if (action.equals("location_update")) {
                updateMapObjectDistace(getRecentLocation());
            }
        }
    };
}
