package com.elbedor.android.lib.ui.interfaces;

import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.Overlay;

import java.util.Collection;

/**
 * Contract for a view that can show a map camera position and a set of overlays on top of it.
 */
public interface OverlayDisplay {

    void displayMap(CamProperties camProps);

    /**
     * When removePreviousOverlays is false, the given overlays are meant to be shown alongside
     * those already displayed.
     */
    void displayOverlays(Collection<Overlay> overlays, boolean removePreviousOverlays);

    double getAccuracyForZoomlevel(int zoomLevel);

    /**
     * Generates camera specifications for a rectangle to be displayed on the screen
     * @param minLat the southern latitude
     * @param maxLat the northern latitude
     * @param minLng the western longitude
     * @param maxLng the eastern longitude
     * @return CamProperties object describing the camera position
     */
    CamProperties getCamPropertiesForRectangle(double minLat, double maxLat, double minLng, double maxLng);
}
