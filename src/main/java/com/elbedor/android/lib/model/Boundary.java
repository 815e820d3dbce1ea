/*
 * Holds the names of up to eleven nested boundary levels of a place, plus a fallback text, and
 * builds a display name from them. A boundary id of 0 first tries the downloaded map's name
 * through MapProvider. Otherwise, or if that name is unavailable, the two highest non-empty levels
 * are joined, or the fallback text is used when every level is empty.
 */
package com.elbedor.android.lib.model;

import com.elbedor.algolia.model.BoundaryIndexable;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.maps.MapProvider;

public class Boundary {

    private int boundary_id;
    /**
     * Index 0 holds boundary_1 and index 10 holds boundary_11.
     */
    private String[] boundaryNames = new String[11];
    private String boundary_empty;
    private int mapId;

    public Boundary(int boundary_id, String boundary_1, String boundary_2, String boundary_3, String boundary_4, String boundary_5, String boundary_6, String boundary_7, String boundary_8, String boundary_9, String boundary_10, String boundary_11, String boundary_empty, int mapId) {
        this.boundary_id = boundary_id;
        boundaryNames[0] = boundary_1;
        boundaryNames[1] = boundary_2;
        boundaryNames[2] = boundary_3;
        boundaryNames[3] = boundary_4;
        boundaryNames[4] = boundary_5;
        boundaryNames[5] = boundary_6;
        boundaryNames[6] = boundary_7;
        boundaryNames[7] = boundary_8;
        boundaryNames[8] = boundary_9;
        boundaryNames[9] = boundary_10;
        boundaryNames[10] = boundary_11;
        this.boundary_empty = boundary_empty;
        this.mapId = mapId;
    }

    public Boundary(BoundaryIndexable boundary, int mapId) {
        boundary_id = boundary.boundary_id;
        boundaryNames[0] = boundary.boundary_1;
        boundaryNames[1] = boundary.boundary_2;
        boundaryNames[2] = boundary.boundary_3;
        boundaryNames[3] = boundary.boundary_4;
        boundaryNames[4] = boundary.boundary_5;
        boundaryNames[5] = boundary.boundary_6;
        boundaryNames[6] = boundary.boundary_7;
        boundaryNames[7] = boundary.boundary_8;
        boundaryNames[8] = boundary.boundary_9;
        boundaryNames[9] = boundary.boundary_10;
        boundaryNames[10] = boundary.boundary_11;
        boundary_empty = boundary.boundary_empty;
        this.mapId = mapId;
    }

    public String getName() {
        String ret;

        // Id 0 stands for the whole map. A NotAvailableException is reported and logged, and the
        // method then falls through to the names.
        if (boundary_id == 0) {
            try {
                ret = MapProvider.getInstance().getDownloadedMap(mapId).getIName();
                return ret;
            } catch (NotAvailableException e) {
                GoogleAnalyticsTracking.exception(e, false);
                Logger.e("Boundary.getName", e);
            }
        }

        // falls back to the boundary names when the map name is not available
        ret = "";
        int count = 0;
        // The scan runs from index 10 down and keeps the first two non-empty names it meets. With
        // names only at indexes 2, 5 and 7, the result is "name7, name5".
        for (int i = 10; i >= 0; i--) {
            if (boundaryNames[i] != null && boundaryNames[i].length() != 0) {
                if (count == 0) {
                    ret = boundaryNames[i];
                    count++;
                } else {
                    if (count < 2) {
                        ret += ", " + boundaryNames[i];
                        count++;
                    }
                }
            }
        }

        // With no non-empty name, the fallback text is returned, which may itself be null.
        if (count == 0) {
            ret = boundary_empty;
        }

        return ret;
    }
}
