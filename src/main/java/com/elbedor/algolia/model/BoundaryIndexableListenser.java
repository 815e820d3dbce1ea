/*
 * Implements the index callback interface for BoundaryIndexable with empty bodies. Batch search
 * results, publish results and single search results all arrive here and are dropped without any
 * action.
 */
package com.elbedor.algolia.model;

import com.algolia.search.Index;
import com.algolia.search.IndexListener;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;

import java.util.List;

public class BoundaryIndexableListenser implements
		IndexListener<BoundaryIndexable> {

	@Override
	public void batchSearchResults(Index<BoundaryIndexable> index,
			List<SearchResult<BoundaryIndexable>> arg1, List<SearchQuery> arg2) {
	}

	@Override
	public void publishChangesResult(Index<BoundaryIndexable> arg0, String arg1,
			boolean arg2) {
	}

	@Override
	public void searchResult(Index<BoundaryIndexable> arg0,
			SearchResult<BoundaryIndexable> arg1, SearchQuery query) {
	}

}
