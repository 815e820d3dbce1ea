package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * The top places (TopPlaceFragment) of the maps in the bounds the map showed
 * (EXTRA_VISIBLE_BOUNDING_BOX), or of the map the user picked when none was there.
 */
public class TopPoiActivity extends ElbedorActivity {

    public static final String EXTRA_VISIBLE_BOUNDING_BOX = "EXTRA_VISIBLE_BOUNDING_BOX";

    /**
     * Null until setForcedMapId is called. It is boxed so that null can mean no map was picked.
     */
    private Integer forcedMapId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_place);
    }

    public Integer getForcedMapId() {
        return forcedMapId;
    }

    public void setForcedMapId(int forcedMapId) {
        this.forcedMapId = forcedMapId;
    }

    /**
     * Read from the intent on each call. It is null when the extra is absent.
     */
    public BoundingBox getVisibleBoundingBox() {
        return getIntent().getParcelableExtra(EXTRA_VISIBLE_BOUNDING_BOX);
    }
}
