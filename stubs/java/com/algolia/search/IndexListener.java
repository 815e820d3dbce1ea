package com.algolia.search;

import java.util.List;

/**
 * Stand-in for the Algolia offline search SDK (not published): told the outcome of an index's
 * work (Index calls publishChangesResult after each publish).
 */
public interface IndexListener<T extends Indexable> {

    void batchSearchResults(Index<T> index, List<SearchResult<T>> results, List<SearchQuery> queries);

    void publishChangesResult(Index<T> index, String fileName, boolean success);

    void searchResult(Index<T> index, SearchResult<T> result, SearchQuery query);
}
