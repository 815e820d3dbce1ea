package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * Names a private place before it is saved, or swaps it for a place nearby
 * (SetPrivatePlaceNameFragment); the result holds the place (EXTRA_PLACE).
 */
public class SetPrivatePlaceNameActivity extends ElbedorActivity {

    private static final String EXTRA_PLACE = "EXTRA_PLACE";

    private Place place;

    public static Intent getDefaultIntent(Context context, Place place) {
        return new Intent(context, SetPrivatePlaceNameActivity.class).putExtra(EXTRA_PLACE, place);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The place is read before setContentView, so it is already set when the layout is
        // inflated.
        place = getIntent().getParcelableExtra(EXTRA_PLACE);
        setContentView(R.layout.activity_set_private_place_name);
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    /**
     * The place goes back with either code, so a cancel also returns it, as last set by setPlace.
     */
    public void setResult(boolean ok) {
        setResult(ok ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra(EXTRA_PLACE, place));
    }
}
