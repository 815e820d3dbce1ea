package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.PlaceActionsSelectFragment;
import com.elbedor.android.lib.ui.views.PoiInformationView;
import com.elbedor.android.lib.ui.views.SaveFloatingActionButton;

/**
 * The screen of a place: its name and category over the header of its category, a row for
 * where it lies, and the button that saves it to a list (or, once saved, offers what can be done
 * with it).
 */
public class PoiActivity extends ElbedorActivity implements PlaceActionsSelectFragment.PlaceActionsDismissedListener {

    /** The screen the place screen was opened from. */
    public enum ScreenSource {
        TOP_PLACES, MAP
    }

    private static final String EXTRA_PLACE = "EXTRA_PLACE";
    private static final String EXTRA_SCREEN_SOURCE = "EXTRA_SCREEN_SOURCE";
    private static final String TRACKING_CHANNEL = "poi_screen";
    private static final int REQUEST_SAVE = 1;

    private Place place;
    private SaveFloatingActionButton fabSave;

    /** The message (a Discover story the place is from) and the source are for saving the place. */
    public static Intent getDefaultIntent(Context context, Place place, HubMessage message, ScreenSource screenSource) {
        return new Intent(context, PoiActivity.class)
                .putExtra(EXTRA_PLACE, place)
                .putExtra(AddToListActivity.EXTRA_MESSAGE_ID, message != null ? message.getId() : null)
                .putExtra(EXTRA_SCREEN_SOURCE, screenSource);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi);
        place = getIntent().getParcelableExtra(EXTRA_PLACE);
        ((ImageView) findViewById(R.id.iv_poi_cover_image)).setImageResource(place.getPrimaryCategory().getPhotoPlaceholderDrawableResourceId());
        ((TextView) findViewById(R.id.tv_poi_name)).setText(place.getLocalizedName());
        ((TextView) findViewById(R.id.tv_poi_category)).setText(place.getDisplayCategoryName());
        String where = place.getLocalizedLocationDescription();
        if (StringHelper.isNotEmpty(where)) {
            PoiInformationView row = new PoiInformationView(this, PoiInformationView.ViewType.VIEW_TYPE_B, PoiInformationView.Mode.ADDRESS);
            row.setDataB(where, null, false);
            ((LinearLayout) findViewById(R.id.ll_poi_information_view)).addView(row);
        }
        fabSave = findViewById(R.id.fab_poi_save);
        fabSave.setSaveListener(new SaveFloatingActionButton.SaveListener() {
            @Override
            public void startActivityForResult(Intent intent) {
                PoiActivity.this.startActivityForResult(intent, REQUEST_SAVE);
            }

            @Override
            public Place getPlace() {
                return place;
            }

            @Override
            public FragmentManager getFragmentManager() {
                return getSupportFragmentManager();
            }

            @Override
            public String getTrackingCameFrom() {
                return TRACKING_CHANNEL;
            }

            @Override
            public String getTrackingSaveChannel() {
                return TRACKING_CHANNEL;
            }

            @Override
            public ScreenSource getTrackingPoiScreenSource() {
                return (ScreenSource) getIntent().getSerializableExtra(EXTRA_SCREEN_SOURCE);
            }

            @Override
            public HubMessage getHubMessage() {
                return AddToListActivity.getMessage(PoiActivity.this, getIntent());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        fabSave.refresh();
    }

    @Override
    public void onPlaceActionsDismissed(Place place) {
        fabSave.refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
            // a private place is saved under the name it was given, or as the place picked instead
            place = data.getParcelableExtra(AddToListActivity.EXTRA_PLACE);
            ((TextView) findViewById(R.id.tv_poi_name)).setText(place.getLocalizedName());
        }
    }
}
