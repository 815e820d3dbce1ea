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
     * @param latNW the latitude of the north-west corner
     * @param lngNW the longitude of the north-west corner
     * @param latSE the latitude of the south-east corner
     * @param lngSE the longitude of the south-east corner
     * @return CamProperties object describing the camera position
     */
    CamProperties getCamPropertiesForRectangle(double latNW, double lngNW, double latSE, double lngSE);
}
