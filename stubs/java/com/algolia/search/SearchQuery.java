package com.algolia.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Algolia offline search SDK (not published): a search of an index; a hit
 * carries every tag filter added.
 */
public class SearchQuery {

    final List<String> tagFilters = new ArrayList<>();

    public SearchQuery addTagFilter(String tag) {
        tagFilters.add(tag);
        return this;
    }
}
