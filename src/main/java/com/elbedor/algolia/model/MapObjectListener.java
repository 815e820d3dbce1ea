/*
 * Implements the index callback interface for MapObjectIndexable with empty bodies. Batch search,
 * publish-changes and search results are all received and dropped without any action.
 */
package com.elbedor.algolia.model;

import com.algolia.search.Index;
import com.algolia.search.IndexListener;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;

import java.util.List;

public class MapObjectListener implements IndexListener<MapObjectIndexable> {

	@Override
	public void batchSearchResults(Index<MapObjectIndexable> index,
			List<SearchResult<MapObjectIndexable>> arg1, List<SearchQuery> arg2) {
	}

	@Override
	public void publishChangesResult(Index<MapObjectIndexable> arg0, String arg1,
			boolean arg2) {
	}

	@Override
	public void searchResult(Index<MapObjectIndexable> arg0,
			SearchResult<MapObjectIndexable> arg1, SearchQuery query) {
	}
	

}
