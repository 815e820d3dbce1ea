/*
 * Implements the index callback interface for MapObjectCategoriesIndexable with empty bodies.
 * Batch search, publish-changes and search results are received and ignored, so nothing reacts to
 * these events.
 */
package com.elbedor.algolia.model;

import com.algolia.search.Index;
import com.algolia.search.IndexListener;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;

import java.util.List;

public class MapObjectCategoriesIndexableListener implements
		IndexListener<MapObjectCategoriesIndexable> {

	@Override
	public void batchSearchResults(Index<MapObjectCategoriesIndexable> arg0,
			List<SearchResult<MapObjectCategoriesIndexable>> arg1,
			List<SearchQuery> arg2) {
	}

	@Override
	public void publishChangesResult(
			Index<MapObjectCategoriesIndexable> arg0, String arg1, boolean arg2) {
	}

	@Override
	public void searchResult(Index<MapObjectCategoriesIndexable> arg0,
			SearchResult<MapObjectCategoriesIndexable> arg1, SearchQuery arg2) {
	}

}
