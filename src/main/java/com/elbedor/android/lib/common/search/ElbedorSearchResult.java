package com.elbedor.android.lib.common.search;

import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.poi.entities.Place;

import java.util.List;
import java.util.concurrent.Callable;

/** A page of the places a search found, best first, and the search of the next page. */
public class ElbedorSearchResult {

    private final List<Place> places;
    private final boolean lastPage;
    private final Callable<ElbedorSearchResult> nextSearch;

    /**
     * nextSearch is set even on the last page.
     */
    ElbedorSearchResult(List<Place> places, boolean lastPage, Callable<ElbedorSearchResult> nextSearch) {
        this.places = places;
        this.lastPage = lastPage;
        this.nextSearch = nextSearch;
    }

    /** The language of the places' own names (Place.getName()): that of the labels of the user's map. */
    public ElbedorSearchQuery.SearchLanguage getPlaceNameLanguage() {
        // Throws IllegalArgumentException for a device language outside SearchLanguage's five.
        return ElbedorSearchQuery.SearchLanguage.fromString(DeviceHelper.getCurrentLanguage().getLang());
    }

    public List<Place> getSearchResults() {
        return places;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    /** For SearchManager.search: the next page of the same search. */
    public Callable<ElbedorSearchResult> getNextSearchCallable() {
        // Called after the last page, it yields an empty page, which SearchManager.search reports
        // through onError.
        return nextSearch;
    }
}
