package com.algolia.search;

import java.util.List;

/**
 * Stand-in for the Algolia offline search SDK (not published): the hits of a search, best first.
 */
public class SearchResult<T extends Indexable> {

    public final List<T> hits;
    public final int nbTotalHits;

    SearchResult(List<T> hits) {
        this.hits = hits;
        this.nbTotalHits = hits.size();
    }
}
