package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.ToursHelper;
import com.elbedor.android.lib.maps.model.BoundingBox;

/**
 * The tours and tickets around a place: the tours site's page (as GygWebActivity shows it) of
 * its location, else of the tours around the center of the bounds.
 */
public class ToursActivity extends GygWebActivity {

    /** The screen the tours were opened from. */
    public enum ScreenSource {
        TOP_PLACES
    }

    /** The offer on that screen that opened the tours. */
    public enum BookingScreen {
        TOP_PLACES_TOUR_AGGREGATION
    }

    /** The interaction (the screen, for the tracking of the visit) is the source's when none is given. */
    public static Intent getDefaultIntent(Context context, BoundingBox bounds, String gygLocationId, String campaign,
            ScreenSource screenSource, BookingScreen bookingScreen, String interaction) {
        // A location id takes precedence, and bounds are read only without one, in which case they
        // must not be null. The id is appended as it is, so "123" gives TOURS_URL +
        // "?location_id=123".
        String url = gygLocationId != null ? ElbedorBuildConfig.TOURS_URL + "?location_id=" + gygLocationId : ToursHelper.buildGygUrl(bounds.getCenter());
        return new Intent(context, ToursActivity.class)
                .putExtra(EXTRA_GYG_URL, url)
                .putExtra(EXTRA_GYG_CAMPAIGN, campaign)
                .putExtra(EXTRA_INTERACTION, interaction != null ? interaction : screenSource.name());
    }
}
