/*
 * Turns taps, long presses and annotation taps on a Mapbox map into place selections that are
 * reported through Actions. A tap takes the rendered label under the finger and collects its
 * names. It then looks up settings for the label's layer and runs an asynchronous tap-on-map
 * search around the point. The first accepted hit becomes the selection marker and place info; if
 * the search was limited to categories and finds nothing or fails, one broader search is tried. A
 * long press skips searching and shows a user pin at the exact point, with a short vibration. Each
 * entry point that acts first cancels the search held in searchCancellationTokenSource, so a late
 * result cannot replace a newer selection.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.Context
import android.graphics.RectF
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import bolts.CancellationTokenSource

import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.elbedor.android.lib.Logger
import com.elbedor.android.lib.R
import com.elbedor.android.lib.ElbedorBuildConfig
import com.elbedor.android.lib.common.search.SearchManager
import com.elbedor.android.lib.common.search.SearchResultListener
import com.elbedor.android.lib.common.search.ElbedorSearchQuery
import com.elbedor.android.lib.common.search.ElbedorSearchResult
import com.elbedor.android.lib.maps.MapManager
import com.elbedor.android.lib.poi.GeoPoint
import com.elbedor.android.lib.poi.entities.Place
import com.elbedor.android.lib.poi.entities.PlaceFactory

class MapClickListener(
    private val context: Context,
    private val mapboxMap: MapboxMap,
    private val callback: Actions
) : StyleChangeAware, MapboxMap.OnMapClickListener, MapboxMap.OnMapLongClickListener, OnSymbolClickListener {

    /**
     * Callbacks into the hosting map UI. This class never touches markers or info panels itself;
     * it only decides when to add, show, hide or remove them.
     */
    interface Actions {
        fun addSelectionMarker(location: LatLng)
        fun showPlaceInfo(place: Place)
        fun hidePlaceInfo()
        fun removeSelectionMarker()
        fun onSymbolClicked(symbol: Symbol): Boolean
    }

    /**
     * Set by setup and cleared by teardown, following the style's lifecycle.
     */
    private var style: Style? = null
    private val vibrator: Vibrator?
    private val configuration: MapClickConfiguration
    private val mapManager: MapManager
    private val searchManager: SearchManager
    /**
     * Token of the search currently in flight, or null. A new tap, long press or symbol tap
     * cancels it before doing anything else, so an older result cannot overwrite the newer
     * interaction.
     */
    private var searchCancellationTokenSource: CancellationTokenSource? = null
    /**
     * In guide builds, only points covered by the bundled map are handled. In every other build,
     * every point is handled.
     */
    private fun shouldHandleClick(point: LatLng): Boolean {
        return if (ElbedorBuildConfig.isGuideApp()) {
            val guideBundledMap =
                MapManager.getInstance().getDownloadedMap(ElbedorBuildConfig.getGuideBundledMapId())
            guideBundledMap.covers(GeoPoint(point))
        } else {
            true
        }
    }

    override fun setup(style: Style) {
        this.style = style
    }

    override fun teardown() {
        style = null
    }

    /**
     * Queries the rendered features at the clicked point and collects their names as search terms.
     * If no search term is found, returns false. Otherwise a search for the place is started and true is returned.
     */
    override fun onMapClick(point: LatLng): Boolean {
        // Returning false leaves the tap unconsumed, so other map click listeners can still react.
        if (!shouldHandleClick(point)) {
            return false
        }
        searchCancellationTokenSource?.cancel()
        searchCancellationTokenSource = null

        // Get the screen location of the clicked Latlng and query the rendered features.
        val screenLocation = mapboxMap.projection.toScreenLocation(point)
        // Builds a 10 by 10 pixel box centred on the tap, so labels slightly off the finger still
        // match. At 1 m per pixel, this spans about 10 m on the ground.
        val pointBounds = RectF(
            screenLocation.x - 5,
            screenLocation.y - 5,
            screenLocation.x + 5,
            screenLocation.y + 5
        )
        // Only the layers named in the configuration are queried. Features in any other layer are
        // ignored, even if they are drawn under the tap.
        val queriedFeatures =
            mapboxMap.queryRenderedFeatures(pointBounds, *configuration.layerIds.toTypedArray<String>())
        if (queriedFeatures.isEmpty()) {
            return false
        }

        // Extract all queried feature names as potential search terms
        val feature = queriedFeatures[0]
        // Only the first (topmost) feature is used. Its name_en, name_de, name_fr, name_es and
        // name_it properties each become a search term keyed by language, and any that are missing
        // are skipped.
        val featureProperties = HashMap<ElbedorSearchQuery.SearchLanguage, String>(LANGUAGE_STRINGS.size)
        for (i in LANGUAGE_STRINGS.indices) {
            val propertyValue = feature.getProperty("name_" + LANGUAGE_STRINGS[i])
            if (propertyValue != null) {
                featureProperties[ElbedorSearchQuery.SearchLanguage.fromString(LANGUAGE_STRINGS[i])] =
                    propertyValue.asString
            }
        }

        // Without localized names, use the plain name in the search language of the downloaded map
        // at the clicked location (English if there is none).
        if (featureProperties.isEmpty()) {
            val name = feature.getProperty("name")
            if (name != null) {
                var searchLanguage: ElbedorSearchQuery.SearchLanguage? = null
                // Only the first renderable downloaded map at the point is asked for its search
                // language. If the list is null, empty or starts with null, the name falls back to
                // English.
                val downloadedMaps = mapManager.getRenderableDownloadedMapsAt(
                    GeoPoint(point.getLatitude(), point.getLongitude())
                )
                if (downloadedMaps != null) {
                    if (downloadedMaps.iterator().hasNext()) {
                        val dm = downloadedMaps.iterator().next()
                        if (dm != null) {
                            searchLanguage = searchManager.getSearchLanguage(
                                ElbedorSearchQuery.SearchContext.TAP_ON_MAP,
                                dm.getMapId()
                            )
                        }
                    }
                }
                featureProperties[searchLanguage ?: ElbedorSearchQuery.SearchLanguage.EN] = name.asString
            }
        }
        // The feature has neither localized names nor a plain name, so there is nothing to search
        // for and the tap is not consumed.
        if (featureProperties.isEmpty()) {
            return false
        }

        // Find the layer-specific settings of the layer the clicked feature belongs to.
        val layerSettings = findLayerSpecificSettingsForClickedLabel(feature, pointBounds)

        // Perform search for all possible names and take the first result
        performSearchForLocation(
            featureProperties, point,
            layerSettings.categoryIds,
            layerSettings.radiusFactor,
            layerSettings.exactNameMatch,
            layerSettings.categoryIds != null
        )
        // The tap is consumed as soon as a search starts; the result is delivered later through
        // the listener.
        return true
    }

    /**
     * Finds which configured layer the clicked feature came from. Features with id "0" are
     * skipped, and null is returned for them. For other features, each layer in
     * configuration.layerSpecificSettings is queried in list order inside the same tap box. The
     * first layer whose hits include a feature with the same id wins.
     */
    private fun findLayerSpecificSettingsForClickedLabel(
        feature: Feature,
        pointBounds: RectF
    ): LayerSpecificSettings? {
        var layerSettings: LayerSpecificSettings? = null
        if ("0" != feature.id()) {
            val featureCheckExpressions = mutableListOf<Expression>()
            // The "${"$"}id" template produces the literal "$id", so the filter only keeps
            // features that carry an id.
            featureCheckExpressions.add(Expression.has("${"$"}id"))
            if (feature.hasProperty("name")) {
                featureCheckExpressions.add(
                    Expression.eq(
                        Expression.get("name"),
                        feature.getStringProperty("name")
                    )
                )
            }
            if (feature.hasProperty("maki")) {
                featureCheckExpressions.add(
                    Expression.eq(
                        Expression.get("maki"),
                        feature.getStringProperty("maki")
                    )
                )
            }
            // All conditions must hold: the feature has an id, and it has the same name and maki
            // values as the clicked feature wherever those properties exist. This narrows the hits
            // before the ids are compared.
            val featureCheckExpression =
                Expression.all(*featureCheckExpressions.toTypedArray<Expression>())
            for (settings in configuration.layerSpecificSettings) {
                val features = mapboxMap.queryRenderedFeatures(
                    pointBounds, featureCheckExpression,
                    settings.layerId
                )
                if (features.any { f: Feature -> f.id() == feature.id() }) {
                    layerSettings = settings
                    break
                }
            }
        }
        return layerSettings
    }

    /**
     * Creates a tap-on-map search query around the given location and shows the first matching place.
     *
     * @param referenceLocation The center of the search area.
     */
    private fun performSearchForLocation(
        localizedSearchTerms: HashMap<ElbedorSearchQuery.SearchLanguage, String>, referenceLocation: LatLng,
        categoryIDs: List<String>?, radiusFactor: Double, exactNameMatch: Boolean,
        fuzzySearchOnError: Boolean
    ) {
        // Compute search radius by zoom factor
        val metersPerPixel = mapboxMap.projection.getMetersPerPixelAtLatitude(
            referenceLocation.latitude
        )
        // The radius is about 100 screen pixels in metres, never below 20 m, then scaled by the
        // layer factor. For example, 0.5 m/px with factor 2 gives 50 × 2 = 100 m and a precision
        // of 25; 0.1 m/px with factor 1 gives 10, which is raised to 20 m, with a precision of 5.
        val searchRadius = (metersPerPixel * 100.0).coerceAtLeast(20.0) * radiusFactor

        // Build query
        val query = ElbedorSearchQuery(ElbedorSearchQuery.SearchContext.TAP_ON_MAP)
            .setLocalizedQueries(localizedSearchTerms)
            .setSearchType(ElbedorSearchQuery.SearchType.SEARCH_TYPE_DISTANCE)
            .setLocation(
                GeoPoint(
                    referenceLocation.getLatitude(),
                    referenceLocation.getLongitude()
                )
            )
            .setRadius(searchRadius.toInt())
            .setPrecision(
                Math.max(
                    1.0,
                    searchRadius / 4.0
                )
                    .toInt()
            )
            .setPreferOnlineTimeLimit(500)
            .setMaxHitsToRetrieve(40)
            .setPageOffset(0)
            .setHitsPerPage(40)
            .setSearchStrategy(
                ElbedorSearchQuery.SearchStrategy.FIRST_COME_FIRST_SERVE
            )
            .setCategoryIdsToInclude(categoryIDs)
            .setRestrictSearchToNames(true)

        // Execute!
        searchCancellationTokenSource = searchManager
            .search(query, object : SearchResultListener {
                // Called with the hits from the query built above, which holds at most 40 places.
                override fun onResult(result: ElbedorSearchResult) {
                    // Without exactNameMatch, the first hit is taken. With it, the name is
                    // compared in the first language, in the order EN, DE, FR, ES, IT, where both
                    // the search term and the place name exist. If no such pair exists, the term
                    // for the result's place-name language is compared with place.getName(); if
                    // that term is also missing, the hit is rejected.
                    val matchingResults = result
                        .getSearchResults()!!
                        .stream()
                        .filter { place: Place ->
                            if (exactNameMatch) {
                                // Compare by localized name if available
                                if (localizedSearchTerms[ElbedorSearchQuery.SearchLanguage.EN] != null && place.getNameEn() != null) {
                                    return@filter localizedSearchTerms[ElbedorSearchQuery.SearchLanguage.EN] == place.getNameEn()
                                } else if (localizedSearchTerms[ElbedorSearchQuery.SearchLanguage.DE] != null && place.getNameDe() != null) {
                                    return@filter localizedSearchTerms[ElbedorSearchQuery.SearchLanguage.DE] == place.getNameDe()
                                } else if (localizedSearchTerms[ElbedorSearchQuery.SearchLanguage.FR] != null && place.getNameFr() != null) {
                                    return@filter localizedSearchTerms[ElbedorSearchQuery.SearchLanguage.FR] == place.getNameFr()
                                } else if (localizedSearchTerms[ElbedorSearchQuery.SearchLanguage.ES] != null && place.getNameEs() != null) {
                                    return@filter localizedSearchTerms[ElbedorSearchQuery.SearchLanguage.ES] == place.getNameEs()
                                } else if (localizedSearchTerms[ElbedorSearchQuery.SearchLanguage.IT] != null && place.getNameIt() != null) {
                                    return@filter localizedSearchTerms[ElbedorSearchQuery.SearchLanguage.IT] == place.getNameIt()
                                } else if (localizedSearchTerms[result.getPlaceNameLanguage()] != null) {
                                    return@filter localizedSearchTerms[result.getPlaceNameLanguage()] == place.getName()
                                }
                                return@filter false
                            }
                            true
                        }.limit(1) // Travel along search hits until a match is found
                        .findFirst()

                    // Only do something if we have results
                    if (matchingResults.isPresent) {
                        val place = matchingResults.get()
                        // Move the camera only if the place is outside the visible region
                        val placeLocation = place.getLocation().getLatLng()
                        // The camera only moves when the place is off screen, so a tap on a
                        // visible label keeps the current view.
                        if (!mapboxMap.projection.visibleRegion.latLngBounds
                                .contains(placeLocation)
                        ) {
                            mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(placeLocation))
                        }
                        callback.addSelectionMarker(placeLocation)
                        callback.showPlaceInfo(place)
                    } else {
                        // The retry drops the category filter, uses a radius factor of 1.0,
                        // requires an exact name match, and passes false for fuzzySearchOnError.
                        // As a result, at most one extra search runs.
                        if (fuzzySearchOnError) {
                            performSearchForLocation(
                                localizedSearchTerms,
                                referenceLocation,
                                null,
                                1.0,
                                true,
                                false
                            )
                        } else {
                            // With no match and no retry left, any earlier selection is cleared,
                            // so no stale marker stays on screen.
                            callback.removeSelectionMarker()
                            callback.hidePlaceInfo()
                        }
                    }
                }

                // A failure takes the same retry path as an empty result. The error is logged only
                // when there is no retry left.
                override fun onError(e: Exception) {
                    if (fuzzySearchOnError) {
                        performSearchForLocation(
                            localizedSearchTerms,
                            referenceLocation,
                            null,
                            1.0,
                            true,
                            false
                        )
                    } else {
                        Logger.e(
                            "MapboxOnMapClickListener.performSearchForLocation",
                            "Tap-on-map search failed:",
                            e
                        )
                        callback.removeSelectionMarker()
                        callback.hidePlaceInfo()
                    }
                }
            })
    }

    /**
     * This always returns true, even outside the guide map's coverage, so a long press is consumed
     * either way.
     */
    override fun onMapLongClick(point: LatLng): Boolean {
        if (!shouldHandleClick(point)) {
            return true
        }
        // Cancelled first so that a pending tap search cannot replace the user pin when it
        // finishes.
        searchCancellationTokenSource?.cancel()
        searchCancellationTokenSource = null
        vibrate(100)
        callback.addSelectionMarker(point)
        callback.showPlaceInfo(
            PlaceFactory.createUserPin(
                context.getString(R.string.my_saved_place),
                point.getLatitude(),
                point.getLongitude(),
                context.getContentResolver()
            )
        )
        return true
    }

    /**
     * On API 26 and above, a one-shot VibrationEffect at default amplitude is used; older versions
     * use the plain duration overload. When no vibrator service is available, nothing happens.
     */
    private fun vibrate(ms: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(ms)
        }
    }

    /**
     * Any pending tap search is cancelled before the symbol handler runs. Its return value decides
     * whether the click counts as consumed.
     */
    override fun onAnnotationClick(t: Symbol): Boolean {
        searchCancellationTokenSource?.cancel()
        searchCancellationTokenSource = null
        return callback.onSymbolClicked(t)
    }

    companion object {
        /**
         * Suffixes appended to "name_" when reading feature properties. Each is turned into a
         * SearchLanguage by fromString.
         */
        private val LANGUAGE_STRINGS =
            arrayOf("en", "de", "fr", "es", "it")

        private val railCategoryIDs = listOf(
            "11e59799a357ba6625bc_ulm",
            "11e58d263749611026cf_ulm",
            "11e5b91953a52ecafb7a_ulm"
        )
        private val placeCategoryIDs = listOf(
            "11e58ad79341e4271eca_ulm",
            "50aa9e094b90af0d42d5_ulm",
            "50aaa4314b90af0d42d5_ulm",
            "11e5affa0342df561d18_ulm",
            "11e596b18bcdc8b5f10c_ulm",
            "11e59ec1b7df4a6580ac_ulm",
            "11e58687d3d786684ef4_ulm",
            "4f2a25ac4b909258e854_ulm"
        )

        private val stateCategoryIDs = listOf("11e59a4283e867f4fc0d_ulm")
        private val countryCategoryIDs = listOf("11e593262bca14507335_ulm")

        private val roadCategoryIDs = listOf<String>(
            "4bf58dd8d48988d1f993_ulm",
            "11e5a09577f96cecf6e0_ulm",
            "11e5b8d2a3c16c5cc3ce_ulm",
            "11e5b7ceeb18a97a8ca6_ulm",
            "4bf58dd8d48988d1df94_ulm",
            "11e5aa4df37614220013_ulm",
            "11e5a891eb8cfada3614_ulm",
            "11e599a23f8f47e6b858_ulm",
            "11e59ac447c8c5844b65_ulm",
            "11e59eed3b114d3d2768_ulm",
            "11e58547eba9d27f70ca_ulm",
            "11e5b904137cd0b4c1cb_ulm",
            "11e5985a0b9bf36e4582_ulm",
            "11e58441f32c25912528_ulm",
            "11e5a5890bfc44ce638b_ulm",
            "11e5855a8ff1cd964f43_ulm",
            "11e58eb8a743b8d90e97_ulm",
            "11e58041c3e8370a063e_ulm",
            "11e5970053b26a957c97_ulm"
        )
    }

    /**
     * The configuration is loaded once per listener, and the managers are shared singletons. The
     * vibrator may be null, which vibrate tolerates.
     */
    init {
        configuration = loadMapClickConfiguration(context)
        mapManager = MapManager.getInstance()
        searchManager = SearchManager.getInstance()
        vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
    }
}
