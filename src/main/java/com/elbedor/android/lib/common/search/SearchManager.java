/*
 * Runs place searches on one background thread over the search indexes of downloaded maps, chosen
 * by map id or by location, and posts each outcome to the main thread. searchPage reads every
 * match from each map's index, filters by radius, address flag and names, optionally sorts by
 * rounded distance, and then cuts out the requested page. The result carries a callable for the
 * next page that runs the whole search again. Cancellation is checked only when the outcome is
 * about to be delivered, so a cancelled search still runs to its end, and an empty page is
 * reported as an error that holds the result.
 */
package com.elbedor.android.lib.common.search;

import android.os.Handler;
import android.os.Looper;

import com.algolia.search.Index;
import com.algolia.search.SearchQuery;
import com.elbedor.algolia.model.BoundaryIndexable;
import com.elbedor.algolia.model.BoundaryIndexableListenser;
import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.algolia.model.MapObjectListener;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.concurrency.NamedThreadFactory;
import com.elbedor.android.lib.common.search.exceptions.EmptySearchResultException;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.maps.PoiType;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.model.Boundary;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Searches the places of the downloaded maps on the device, in each map's search index (the
 * ".idx" file in its folder, with where each place lies in the ".bidx" beside it), one search
 * after the other, and tells the listener on the main thread.
 */
public class SearchManager {

    /** The tag that a map's search index gives its top places. */
    private static final String TAG_TOP_PLACE = "tp";

    /**
     * Created lazily by getInstance, so the native index library is set up once, before any index
     * is opened.
     */
    private static SearchManager instance;

    /**
     * A single worker thread, so searches run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("search-%1$d"));
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SearchManager() {
        Index.initLibrary("elbedor");
    }

    public static synchronized SearchManager getInstance() {
        if (instance == null) {
            instance = new SearchManager();
        }
        return instance;
    }

    /** Once the returned source is cancelled, the listener hears nothing more of the search. */
    public CancellationTokenSource search(final ElbedorSearchQuery query, SearchResultListener listener) {
        CancellationTokenSource cancellation = new CancellationTokenSource();
        // The first page is the query's pageOffset; later pages come from the result's next-page
        // callable.
        search(() -> searchPage(query, query.pageOffset), listener, cancellation.getToken());
        return cancellation;
    }

    /** The language that the labels of the map's own names (a place's name) are in: the user's. */
    public ElbedorSearchQuery.SearchLanguage getSearchLanguage(ElbedorSearchQuery.SearchContext context, int mapId) {
        // Neither the context nor the map id changes the answer; it is always the device's current
        // language.
        return ElbedorSearchQuery.SearchLanguage.fromString(DeviceHelper.getCurrentLanguage().getLang());
    }

    /** Runs a search, such as the next page of a result (getNextSearchCallable). */
    public void search(final Callable<ElbedorSearchResult> search, final SearchResultListener listener) {
        // The source of this token is not kept anywhere, so a search started this way cannot be
        // cancelled.
        search(search, listener, new CancellationTokenSource().getToken());
    }

    private void search(final Callable<ElbedorSearchResult> search, final SearchResultListener listener, final CancellationToken cancellation) {
        executor.execute(() -> {
            ElbedorSearchResult result = null;
            Exception error = null;
            try {
                result = search.call();
                // A page with no places, such as one past the last, becomes an
                // EmptySearchResultException that still carries the result.
                if (result.getSearchResults().isEmpty()) {
                    error = new EmptySearchResultException(result);
                }
            } catch (Exception e) {
                error = e;
            }
            final ElbedorSearchResult found = result;
            final Exception failure = error;
            mainHandler.post(() -> {
                // The check runs on the main thread just before delivery, so cancelling after the
                // post but before it runs still suppresses the callback.
                if (cancellation.isCancellationRequested()) {
                    return;
                }
                if (failure == null) {
                    listener.onResult(found);
                } else {
                    listener.onError(failure);
                }
            });
        });
    }

    /**
     * One match, with what later steps need: its map and boundary index for the location
     * description, and its distance for sorting.
     */
    private static final class Hit {
        final DownloadedMap map;
        final Index<BoundaryIndexable> boundaries;
        final MapObjectIndexable record;
        final double distance;

        Hit(DownloadedMap map, Index<BoundaryIndexable> boundaries, MapObjectIndexable record, double distance) {
            this.map = map;
            this.boundaries = boundaries;
            this.record = record;
            this.distance = distance;
        }
    }

    private ElbedorSearchResult searchPage(final ElbedorSearchQuery query, final int page) throws IOException, NotAvailableException {
        MapManager mapManager = MapManager.getInstance();
        Collection<DownloadedMap> maps = new ArrayList<>();
        // A map id takes precedence over the location; with neither, or when no map is found,
        // NotAvailableException is thrown.
        if (query.mapId != null) {
            DownloadedMap map = mapManager.getRenderableDownloadedMap(query.mapId);
            if (map != null) {
                maps.add(map);
            }
        } else if (query.location != null) {
            maps.addAll(mapManager.getRenderableDownloadedMapsAt(query.location));
        }
        if (maps.isEmpty()) {
            throw new NotAvailableException("no downloaded map to search");
        }

        SearchQuery indexQuery = new SearchQuery();
        // Only the top-places context filters by tag; every other context takes all records of the
        // index.
        if (query.context == ElbedorSearchQuery.SearchContext.TOP_PLACES) {
            indexQuery.addTagFilter(TAG_TOP_PLACE);
        }
        List<Hit> hits = new ArrayList<>();
        for (DownloadedMap map : maps) {
            File file = getIndexFile(map, ".idx");
            // A map without an ".idx" file is skipped; a map without a ".bidx" file is still
            // searched, and its places get no location description.
            if (file == null) {
                continue;
            }
            File boundaryFile = getIndexFile(map, ".bidx");
            Index<BoundaryIndexable> boundaries = boundaryFile != null
                    ? new Index<>(new BoundaryIndexableListenser(), boundaryFile.getPath(), BoundaryIndexable.class) : null;
            for (MapObjectIndexable record : new Index<>(new MapObjectListener(), file.getPath(), MapObjectIndexable.class).search(indexQuery).hits) {
                // With no location every distance is 0, so the radius test passes and distance
                // sorting keeps the index order.
                double distance = query.location != null ? query.location.distanceToMeters(new GeoPoint(record.latitude, record.longitude)) : 0;
                // A record with addresses counts as a street and is dropped when address search is
                // off. Example: with a radius of 500, a place 499 m away is kept and one 501 m
                // away is dropped.
                if ((query.radius <= 0 || distance <= query.radius) && (query.attemptAddressSearch || record.addresses == null)
                        && hasQueriedName(query, record)) {
                    hits.add(new Hit(map, boundaries, record, distance));
                }
            }
        }
        if (query.searchType == ElbedorSearchQuery.SearchType.SEARCH_TYPE_DISTANCE) {
            // Distances are compared in units of precision, and Collections.sort is stable, so
            // ties keep the index order. Example: with a precision of 10, distances of 14 m and 6
            // m both round to 1 and keep their order, while 16 m rounds to 2 and comes after them.
            Collections.sort(hits, (a, b) -> Long.compare(Math.round(a.distance / query.precision), Math.round(b.distance / query.precision)));
        }

        // maxHits caps the matches before paging, so no page reaches past it.
        hits = hits.subList(0, Math.min(hits.size(), query.maxHits));
        // Example: with 45 hits and 20 per page, page 2 holds hits 40 to 44 and is the last page;
        // page 3 starts at 45, is empty, and is also marked last.
        int from = Math.min(page * query.hitsPerPage, hits.size());
        int to = Math.min(from + query.hitsPerPage, hits.size());
        List<Place> places = new ArrayList<>();
        for (Hit hit : hits.subList(from, to)) {
            places.add(PlaceFactory.createFromSearchIndex(hit.record, getCategoryId(hit.record.objTypeID), getLocationDescription(hit)));
        }
        // The next-page callable repeats the full index search with page + 1, rather than reading
        // from a stored list.
        return new ElbedorSearchResult(places, to == hits.size(), () -> searchPage(query, page + 1));
    }

    /** Whether the place has one of the query's names, in its language or as its own name; true for a query of none. */
    private static boolean hasQueriedName(ElbedorSearchQuery query, MapObjectIndexable record) {
        if (query.localizedQueries.isEmpty()) {
            return true;
        }
        for (java.util.Map.Entry<ElbedorSearchQuery.SearchLanguage, String> term : query.localizedQueries.entrySet()) {
            // Any language other than EN, DE, FR and ES reads the Italian name. Matching is exact
            // but ignores case, and a name missing from the record simply does not match.
            String localized = term.getKey() == ElbedorSearchQuery.SearchLanguage.EN ? record.nameEN
                    : term.getKey() == ElbedorSearchQuery.SearchLanguage.DE ? record.nameDE
                    : term.getKey() == ElbedorSearchQuery.SearchLanguage.FR ? record.nameFR
                    : term.getKey() == ElbedorSearchQuery.SearchLanguage.ES ? record.nameES : record.nameIT;
            if (term.getValue().equalsIgnoreCase(localized) || term.getValue().equalsIgnoreCase(record.name)) {
                return true;
            }
        }
        return false;
    }

    /** The map's search index file of that ending, or null when the map has none. */
    private static File getIndexFile(DownloadedMap map, String ending) {
        File[] files = map.getDirectory().listFiles((dir, name) -> name.endsWith(ending));
        // listFiles returns null when the directory cannot be listed; that case and an empty
        // listing both mean there is no file.
        return files != null && files.length > 0 ? files[0] : null;
    }

    /** The first-level category of a map type, which a Place is shown under. */
    private static int getCategoryId(int objTypeId) {
        PoiType type = PoiProvider.getInstance().getPoiType(objTypeId);
        // When no POI type is known for the id, the raw type id is used as the category.
        return type != null ? type.getCat1_id() : objTypeId;
    }

    /** Where the place lies (its boundaries' names), from the map's boundary index. */
    private static String getLocationDescription(Hit hit) {
        // The boundary is looked up with the record's boundary id as a string key.
        BoundaryIndexable boundary = hit.boundaries != null ? hit.boundaries.getEntryByUID(Integer.toString(hit.record.boundaryID)) : null;
        return boundary != null ? new Boundary(boundary, hit.map.getMapId()).getName() : null;
    }
}
