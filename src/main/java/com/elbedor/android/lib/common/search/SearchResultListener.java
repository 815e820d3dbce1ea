package com.elbedor.android.lib.common.search;

/** Told on the main thread how a search of the SearchManager ended. */
public interface SearchResultListener {

    /**
     * Called with the result of a search that ended without an error.
     */
    void onResult(ElbedorSearchResult result);

    /** An EmptySearchResultException when nothing was found; it holds the empty result. */
    void onError(Exception error);
}
