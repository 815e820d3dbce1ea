package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.views.PoiInformationView;

/**
 * The screen of a place: its name and category over the header of its category, and a row for
 * where it lies.
 */
public class PoiActivity extends ElbedorActivity {

    /** The screen the place screen was opened from. */
    public enum ScreenSource {
        TOP_PLACES, MAP
    }

    private static final String EXTRA_PLACE = "EXTRA_PLACE";

    /** The message (a Discover story the place is from) and the source are for saving the place. */
    public static Intent getDefaultIntent(Context context, Place place, HubMessage message, ScreenSource screenSource) {
        return new Intent(context, PoiActivity.class).putExtra(EXTRA_PLACE, place);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi);
        Place place = getIntent().getParcelableExtra(EXTRA_PLACE);
        ((ImageView) findViewById(R.id.iv_poi_cover_image)).setImageResource(place.getPrimaryCategory().getPhotoPlaceholderDrawableResourceId());
        ((TextView) findViewById(R.id.tv_poi_name)).setText(place.getLocalizedName());
        ((TextView) findViewById(R.id.tv_poi_category)).setText(place.getDisplayCategoryName());
        String where = place.getLocalizedLocationDescription();
        if (StringHelper.isNotEmpty(where)) {
            PoiInformationView row = new PoiInformationView(this, PoiInformationView.ViewType.VIEW_TYPE_B, PoiInformationView.Mode.ADDRESS);
            row.setDataB(where, null, false);
            ((LinearLayout) findViewById(R.id.ll_poi_information_view)).addView(row);
        }
    }
}
