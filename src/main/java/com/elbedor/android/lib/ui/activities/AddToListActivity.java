package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * Saves a place (EXTRA_PLACE) to one of the user's lists (AddToListFragment); the result holds
 * the place as saved, which the user may have named or swapped for a place nearby.
 */
public class AddToListActivity extends ElbedorActivity {

    public static final String EXTRA_PLACE = "EXTRA_PLACE";
    static final String EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";
    private static final String EXTRA_SAVE_CHANNEL = "EXTRA_SAVE_CHANNEL";
    private static final String EXTRA_POI_SCREEN_SOURCE = "EXTRA_POI_SCREEN_SOURCE";

    private Place place;

    /** The message is the Discover story the place is saved from, if any (by its local id). */
    public static Intent getDefaultIntent(Context context, Place place, HubMessage message, String saveChannel,
            PoiActivity.ScreenSource poiScreenSource) {
        return new Intent(context, AddToListActivity.class)
                .putExtra(EXTRA_PLACE, place)
                .putExtra(EXTRA_MESSAGE_ID, message != null ? message.getId() : null)
                .putExtra(EXTRA_SAVE_CHANNEL, saveChannel)
                .putExtra(EXTRA_POI_SCREEN_SOURCE, poiScreenSource);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        place = getIntent().getParcelableExtra(EXTRA_PLACE);
        setContentView(R.layout.activity_add_to_list);
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public HubMessage getMessage() {
        return getMessage(this, getIntent());
    }

    /** The message whose local id the intent holds (EXTRA_MESSAGE_ID), or null. */
    static HubMessage getMessage(Context context, Intent intent) {
        Long id = (Long) intent.getSerializableExtra(EXTRA_MESSAGE_ID);
        return id != null ? HubMessage.queryByLocalId(context.getContentResolver(), id) : null;
    }

    public String getSaveChannel() {
        return getIntent().getStringExtra(EXTRA_SAVE_CHANNEL);
    }

    public PoiActivity.ScreenSource getPoiScreenSource() {
        return (PoiActivity.ScreenSource) getIntent().getSerializableExtra(EXTRA_POI_SCREEN_SOURCE);
    }

    public void setResult(boolean saved) {
        setResult(saved ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra(EXTRA_PLACE, place));
    }
}
