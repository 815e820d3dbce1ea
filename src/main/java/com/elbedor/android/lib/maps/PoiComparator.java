/*
 * Orders SortedPoi entries for a list by one of three keys fixed at construction: distance, the
 * relevance score of the Wikipedia entry, or the display name. Distance and relevance share one
 * numeric comparison, with relevance swapping sides so higher scores come first.
 */
package com.elbedor.android.lib.maps;

import com.elbedor.android.lib.Logger;

import java.util.Comparator;

public class PoiComparator implements Comparator<SortedPoi> {

    private PoiProvider.SortBy by;

    public PoiComparator(PoiProvider.SortBy by) {
        this.by = by;
    }

    @Override
    public int compare(SortedPoi lhs, SortedPoi rhs) {
        // Both numeric modes load the two values and share the comparison further down.
        if (by == PoiProvider.SortBy.DISTANCE || by == PoiProvider.SortBy.RELEVANCE) {
            double rhsValue;
            double lhsValue;

            if(by == PoiProvider.SortBy.DISTANCE) {
                rhsValue = rhs.getDistance();
                lhsValue = lhs.getDistance();
            }
            else {
                // scores are swapped so that higher scores come first
                if(rhs.wikipediaEntry != null && lhs.wikipediaEntry != null) {
                    rhsValue = lhs.wikipediaEntry.getScore();
                    lhsValue = rhs.wikipediaEntry.getScore();
                }
                else {
                    if(rhs.wikipediaEntry == null) {
                        Logger.e("PoiComparater.compare", "wikipediaEntry was null for rhs:" + rhs.poi.getId() );
                    }
                    if(lhs.wikipediaEntry == null) {
                        Logger.e("PoiComparater.compare", "wikipediaEntry was null for lhs:" + lhs.poi.getId() );
                    }

                    // POIs with a missing Wikipedia entry are sorted after those that have one.
                    if(rhs.wikipediaEntry == null && lhs.wikipediaEntry == null) {
                        return 0;
                    }
                    // Only one entry is missing here, so that side goes last: a missing lhs
                    // returns 1 and a missing rhs returns -1.
                    return lhs.wikipediaEntry == null ? 1 : -1;
                }
            }

            // Equal values are checked first, so two unset distances of -1 compare equal. After
            // that, a negative value sorts its side after the other: lhs -1 against rhs 250
            // returns 1.
            if (lhsValue == rhsValue)       {return 0; }
            else if (lhsValue < (double) 0) {return 1; }
            else if (rhsValue < (double) 0) {return -1; }
            else if (lhsValue > rhsValue)   {return 1; }
            else if (lhsValue < rhsValue)   {return -1; }
            else {return 0;}
        }
        else if (by == PoiProvider.SortBy.NAME) {
            String lName = lhs.getIName();
            String rName = rhs.getIName();
            
            // The comparison is case-sensitive and throws NullPointerException if the lhs name is
            // null.
            return lName.compareTo(rName);
        }
        else {
            // Any other SortBy value, null included, makes the comparison fail.
            throw new RuntimeException("missing sortby argument");
        }
    }

}
