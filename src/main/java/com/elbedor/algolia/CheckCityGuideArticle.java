/*
 * Opens the index file named by the first argument and searches it for entries tagged "s7" and
 * "s6". If no "s7" entry exists, it exits with code -2. A missing "s6" entry only prints a
 * warning, and the run still exits with 0. If the file cannot be opened, it exits with -1.
 */
package com.elbedor.algolia;

import com.algolia.search.Index;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;
import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.algolia.model.MapObjectListener;

import java.io.FileNotFoundException;

public class CheckCityGuideArticle
{
	public static void main(String[] args) {
		if(args.length < 1) {
			System.out.println("call with a fileName to search all zip files");
			System.exit(-1);
		}
		
		String fileName = args[0];
		
		Index.initLibrary("elbedor");
		
		Index<MapObjectIndexable> mapidx;
		try {
			MapObjectListener listener = new MapObjectListener();
			mapidx = new Index<MapObjectIndexable>(listener, fileName, MapObjectIndexable.class);
			
			SearchQuery cityGuideArticleQuery = new SearchQuery()
					.addTagFilter("s7");
			SearchResult<MapObjectIndexable> cityArticleResult = mapidx.search(cityGuideArticleQuery);
			if(cityArticleResult.nbTotalHits < 1) {
				System.err.println("City article does NOT EXIST!!!!!!!!! Guide cannot be uploaded to Apple store.");
				System.exit(-2);
			} else {
				System.out.println("City article exists.");
			}
			
			SearchQuery topPlaceQuery = new SearchQuery()
					.addTagFilter("s6");
			// Unlike the "s7" check, a result of zero hits here leaves the exit code unchanged.
			if(mapidx.search(topPlaceQuery).nbTotalHits < 1) {
				System.err.println("No top place exist!!!!!!!!! Guide cannot be uploaded to Apple store.");
			} else {
				System.out.println("Top place articles exist.");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		
		System.exit(0);
	}
}
