package com.elbedor.android.lib.ui.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.poi.entities.Place;

/**
 * The card at the bottom of the map that shows the selected place: its name, its category and
 * where it lies. A tap on the card goes to the detail click listener.
 */
public class PlaceCalloutView extends FrameLayout {

    public interface OnVisibilityChangedListener {
        void visibilityChanged();
    }

    private final TextView tvTitle;
    private final TextView tvSubtitle;
    private Activity activity;
    private Place selectedPlace;

    public PlaceCalloutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_place_callout, this);
        tvTitle = findViewById(R.id.tvTitle);
        tvSubtitle = findViewById(R.id.tvSubtitle);
        // Hidden until a place is shown.
        setVisibility(GONE);
    }

    public void setOnDetailClickListener(OnClickListener listener) {
        // Only the card inside takes the tap, not the whole view.
        findViewById(R.id.cvCallout).setOnClickListener(listener);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Place getSelectedPlace() {
        return selectedPlace;
    }

    public void showPlaceInfo(Place place, OnVisibilityChangedListener listener) {
        selectedPlace = place;
        tvTitle.setText(place.getLocalizedName());
        String where = place.getLocalizedLocationDescription();
        // The category alone when the place has no location description, otherwise "category ·
        // where".
        tvSubtitle.setText(StringHelper.isNotEmpty(where) ? place.getDisplayCategoryName() + " · " + where : place.getDisplayCategoryName());
        setVisibility(VISIBLE);
        // The listener may be null; reloadPlace passes null because the callout is already
        // visible.
        if (listener != null) {
            listener.visibilityChanged();
        }
    }

    public void hidePlaceInfo(OnVisibilityChangedListener listener) {
        // Cleared, so getSelectedPlace returns null while the callout is hidden.
        selectedPlace = null;
        setVisibility(GONE);
        if (listener != null) {
            listener.visibilityChanged();
        }
    }

    /** Shows the selected place again as the local store now has it (saved or renamed meanwhile). */
    public void reloadPlace() {
        // Needs both a shown place and the activity given by setActivity; without either, nothing
        // happens.
        if (selectedPlace != null && activity != null) {
            selectedPlace.loadFromLocalDb(activity.getContentResolver());
            showPlaceInfo(selectedPlace, null);
        }
    }
}
