package com.elbedor.android.lib.common.search;

import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.poi.GeoPoint;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What a search asks for: in which downloaded map (by id, else the maps at the location), what
 * places (the top places of a map, or any place), how far from the location, in which order
 * (SEARCH_TYPE_DISTANCE: the nearest first, distances within the precision counting as equal;
 * SEARCH_TYPE_REGION: the map's own ranking), and how many a page holds. The setters return the
 * query.
 */
public class ElbedorSearchQuery {

    public enum SearchContext {
        /** The best places of a map (those its search index tags as top places). */
        TOP_PLACES,
        /** Places near a private place that the user saves, which may be meant instead. */
        PRIVATE_PLACE_SAVING_SUGGESTIONS,
        /** The place of a label that the user tapped on the map, by the label's names. */
        TAP_ON_MAP
    }

    /** The languages that places have names in. */
    public enum SearchLanguage {
        EN, DE, FR, ES, IT;

        /** The language of an ISO 639-1 code such as "en". */
        public static SearchLanguage fromString(String code) {
            // Locale.US keeps "it" from becoming a dotted İ under a Turkish default locale. A code
            // outside the five throws IllegalArgumentException, and null throws
            // NullPointerException.
            return valueOf(code.toUpperCase(Locale.US));
        }
    }

    /** How the searches of the maps are combined; the offline search asks the maps one after the other. */
    public enum SearchStrategy {
        FIRST_COME_FIRST_SERVE
    }

    public enum SearchType {
        SEARCH_TYPE_REGION, SEARCH_TYPE_DISTANCE
    }

    private static final int DEFAULT_HITS_PER_PAGE = 20;

    /**
     * TOP_PLACES limits the search to the records tagged as top places.
     */
    final SearchContext context;
    /**
     * Without SEARCH_TYPE_DISTANCE, hits keep the order of the maps and their indexes.
     */
    SearchType searchType = SearchType.SEARCH_TYPE_REGION;
    GeoPoint location;
    /**
     * 0 or negative: no limit.
     */
    int radius;
    /**
     * At least 1, because the distance sort divides by it.
     */
    int precision = 1;
    int hitsPerPage = DEFAULT_HITS_PER_PAGE;
    /**
     * Null: the maps at the location are searched instead.
     */
    Integer mapId;
    boolean attemptAddressSearch = true;
    /**
     * Empty: every name matches.
     */
    Map<SearchLanguage, String> localizedQueries = new HashMap<>();
    /**
     * Caps the total before paging. For example, 50 hits at 20 per page give pages of 20, 20 and
     * 10.
     */
    int maxHits = Integer.MAX_VALUE;
    /**
     * Counts from 0. Page n starts at hit n × hitsPerPage.
     */
    int pageOffset;

    public ElbedorSearchQuery(SearchContext context) {
        this.context = context;
    }

    public ElbedorSearchQuery setSearchType(SearchType searchType) {
        this.searchType = searchType;
        return this;
    }

    public ElbedorSearchQuery setLocation(GeoPoint location) {
        this.location = location;
        return this;
    }

    /** In metres around the location; 0 for no limit. */
    public ElbedorSearchQuery setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    /** In metres: distances that differ by less count as equal, and the map's ranking decides. */
    public ElbedorSearchQuery setPrecision(int precision) {
        // Values below 1 become 1 m.
        this.precision = Math.max(1, precision);
        return this;
    }

    public ElbedorSearchQuery setHitsPerPage(int hitsPerPage) {
        this.hitsPerPage = hitsPerPage;
        return this;
    }

    /**
     * Takes precedence over the location when the maps are chosen.
     */
    public ElbedorSearchQuery setMapId(int mapId) {
        this.mapId = mapId;
        return this;
    }

    /** False: no streets (the places with house numbers), only the other places. */
    public ElbedorSearchQuery setAttemptAddressSearch(boolean attemptAddressSearch) {
        this.attemptAddressSearch = attemptAddressSearch;
        return this;
    }

    /** Only places that have one of these names (in that language, or as their own name) are found. */
    public ElbedorSearchQuery setLocalizedQueries(Map<SearchLanguage, String> localizedQueries) {
        // The map is kept as given, not copied. Changing it later changes the query.
        this.localizedQueries = localizedQueries;
        return this;
    }

    public ElbedorSearchQuery setMaxHitsToRetrieve(int maxHits) {
        this.maxHits = maxHits;
        return this;
    }

    /** The page that the search starts with. */
    public ElbedorSearchQuery setPageOffset(int pageOffset) {
        this.pageOffset = pageOffset;
        return this;
    }

    /**
     * Accepted and ignored. FIRST_COME_FIRST_SERVE is the only strategy.
     */
    public ElbedorSearchQuery setSearchStrategy(SearchStrategy searchStrategy) {
        return this;
    }

    /** The offline search indexes hold only the places' names, so every search is one of names. */
    public ElbedorSearchQuery setRestrictSearchToNames(boolean restrictSearchToNames) {
        return this;
    }

    /** As addCategoryIdsToInclude. */
    public ElbedorSearchQuery setCategoryIdsToInclude(List<String> categoryIds) {
        return this;
    }

    /**
     * The hub's (online) category ids; the offline search indexes know only the maps' own
     * categories, so only the online search, which this build does not have, would use them.
     */
    public ElbedorSearchQuery addCategoryIdsToInclude(String... categoryIds) {
        return this;
    }

    /** Only the online search, which this build does not have, would use it. */
    public ElbedorSearchQuery setForceDestinationSearch(boolean forceDestinationSearch) {
        return this;
    }

    /** How long the online search, which this build does not have, would be waited for. */
    public ElbedorSearchQuery setPreferOnlineTimeLimit(int milliseconds) {
        return this;
    }

    /** The offline search finds the maps by the location; the online one would use the bounds. */
    public ElbedorSearchQuery setVisibleMapBounds(BoundingBox visibleMapBounds) {
        return this;
    }
}
