package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.graphics.Color;

/**
 * Stand-in for the Mapbox Maps SDK's LocationComponentOptions: the colours of the location puck.
 */
public class LocationComponentOptions {

    final int foregroundTintColor;
    final int bearingTintColor;
    final int accuracyColor;

    private LocationComponentOptions(Builder builder) {
        foregroundTintColor = builder.foregroundTintColor;
        bearingTintColor = builder.bearingTintColor;
        accuracyColor = builder.accuracyColor;
    }

    /**
     * Ignores the context: each colour starts as Color.BLUE, unlike the Mapbox SDK, which reads
     * its defaults from the context's location component style.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private int foregroundTintColor = Color.BLUE;
        private int bearingTintColor = Color.BLUE;
        private int accuracyColor = Color.BLUE;

        public Builder foregroundTintColor(Integer foregroundTintColor) {
            this.foregroundTintColor = foregroundTintColor;
            return this;
        }

        public Builder bearingTintColor(Integer bearingTintColor) {
            this.bearingTintColor = bearingTintColor;
            return this;
        }

        public Builder accuracyColor(int accuracyColor) {
            this.accuracyColor = accuracyColor;
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
