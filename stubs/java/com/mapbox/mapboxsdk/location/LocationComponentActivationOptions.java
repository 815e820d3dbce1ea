package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

/**
 * Stand-in for the Mapbox Maps SDK's LocationComponentActivationOptions: the context whose
 * location the component follows, the style that shows the puck, and the puck's options.
 */
public class LocationComponentActivationOptions {

    final Context context;
    final Style style;
    final LocationComponentOptions options;

    private LocationComponentActivationOptions(Builder builder) {
        context = builder.context;
        style = builder.style;
        // Without options the puck is plain blue from this stub's builder, not the SDK's default
        // location component style read from the context.
        options = builder.options != null ? builder.options : LocationComponentOptions.builder(context).build();
    }

    public static Builder builder(Context context, Style style) {
        return new Builder(context, style);
    }

    public static final class Builder {

        private final Context context;
        private final Style style;
        private LocationComponentOptions options;

        private Builder(Context context, Style style) {
            this.context = context;
            this.style = style;
        }

        public Builder locationComponentOptions(LocationComponentOptions options) {
            this.options = options;
            return this;
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(this);
        }
    }
}
