/*
 * Shows a paged list of top places for the region that the host activity points at. Each refresh
 * reads a forced map id and visible bounds from a TopPoiActivity host. A background task then
 * picks one map to scope the search and one to label the screen, and the main thread builds a
 * region search whose first page fills the adapter. A scroll listener appends later pages. A
 * failed search opens a map-picker screen whose result feeds back into refreshData, and tapping an
 * item opens a detail screen whose return reloads that place from the local database.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.search.SearchManager;
import com.elbedor.android.lib.common.search.SearchResultListener;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.common.search.exceptions.EmptySearchResultException;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.maps.model.Map;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.OfflineSearchNoMapActivity;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.activities.TopPoiActivity;
import com.elbedor.android.lib.ui.activities.ToursActivity;
import com.elbedor.android.lib.ui.adapters.RecyclerAdapterWithHeader;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.List;

public class TopPlaceFragment extends ElbedorFragment {

    /**
     * Request codes that let onActivityResult tell a detail-screen return from a map-picker
     * return.
     */
    private static final int REQUEST_POI_DETAIL = 101;
    private static final int REQUEST_SELECT_MAP = 102;
    private TopPlaceAdapter mPoiAdapter;
    private ImageView mHeaderImage;
    private RecyclerView rvTopPoiList;
    private LinearLayoutManager rvTopPoiListLayoutManager;
    /**
     * Downloaded map whose id scopes the search. It is only assigned in fetchMaps and is never
     * reset elsewhere, so a value from an earlier refresh stays in effect when fetchMaps is
     * skipped.
     */
    private DownloadedMap mapForSearch;
    /**
     * Map used for the title, the country line, the header image and the tours location id. It may
     * be an AvailableMap that is not downloaded.
     */
    private Map mapForDisplay;
    /**
     * Reassigned from the host on every refreshData, and cleared inside fetchMaps when a forced
     * map is renderable.
     */
    private BoundingBox visibleMapBounds;
    private TextView tvLocation;
    private ProgressBar pbLoading;
    /**
     * Latest page received. It carries the next-page callable and the last-page flag that the
     * scroll listener reads.
     */
    private ElbedorSearchResult lastSearchResult;
    /**
     * Set on item tap and reloaded from the local database when the detail screen returns.
     */
    private Place lastClickedPlace;
    private SearchManager searchManager;
    private CollapsingToolbarLayout collapsingToolbarLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_top_place, container, false);
        final FragmentActivity activity = getActivity();
        collapsingToolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.ctl_top_place);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        rvTopPoiList = (RecyclerView) view.findViewById(R.id.rv_top_poi_list);
        rvTopPoiListLayoutManager = new LinearLayoutManager(activity);
        rvTopPoiList.setLayoutManager(rvTopPoiListLayoutManager);
        tvLocation = (TextView) view.findViewById(R.id.top_place_header_country);
        mHeaderImage = ((ImageView) view.findViewById(R.id.top_place_header_image));
        searchManager = SearchManager.getInstance();
        rvTopPoiList.addOnScrollListener(new ScrollListener());
        // The adapter's fallback location text is fixed here at creation; later changes to
        // mapForDisplay from refreshData do not reach it.
        mPoiAdapter = new TopPlaceAdapter(mapForDisplay != null ? mapForDisplay.getNameLocalized() : null);
        rvTopPoiList.setAdapter(mPoiAdapter);
        // Must run after pbLoading and rvTopPoiList are assigned, because refreshData changes
        // their visibility straight away.
        refreshData();
        return view;
    }

    /**
     * Figures out which maps have to be fetched (one for searching, one which is used for display purposes).
     * The result can include two (for search and for display), one or none of the maps.
     * Sets it to the mapForSearch and mapForDisplay field
     */
    private void fetchMaps(Integer forcedMapId) {
        final MapManager mapManager = MapManager.getInstance();
        // A forced id sets both fields to the renderable downloaded map for that id, which may be
        // null.
        if (forcedMapId != null) {
            mapForDisplay = mapForSearch = mapManager.getRenderableDownloadedMap(forcedMapId);
            // If the forced map exists, the bounds are dropped so the nearby scan below is skipped
            // and the search later falls back to the map's largest box. If it is missing, the
            // bounds are kept and the scan runs.
            visibleMapBounds = (mapForDisplay != null) ? null : visibleMapBounds;
        }
        // The nearby scan only runs for boxes below this area; larger views keep whatever the
        // forced-id step set, possibly nothing.
        if (visibleMapBounds != null && visibleMapBounds.area() < 20000000000000d) {
            final BoundingBox enlargedVisibleMapBox = new BoundingBox(visibleMapBounds);
            // The scale is applied to a copy, so visibleMapBounds itself stays unchanged for the
            // center and coverage checks below.
            enlargedVisibleMapBox.scale(0.3);
            final List<AvailableMap> nearbyAvailableMaps = mapManager.getSortedNearbyAvailableMaps(enlargedVisibleMapBox);
            // only maps covering the center of the visible map are taken into account
            final GeoPoint visibleMapCenter = visibleMapBounds.getCenter();
            if (nearbyAvailableMaps != null) {
                for (AvailableMap availableMap : nearbyAvailableMaps) {
                    // The early break relies on the list being sorted so that coverage ratios only
                    // fall from here on.
                    if (availableMap.getCoincidenceRatio(visibleMapBounds) < 0.3) {
                        // if the covering percentage is lower than 30% then all following maps will cover a similar percentage (or even less), so we can exit the loop here
                        break;
                    }
                    if (availableMap.covers(visibleMapCenter)) { // if the map covers the visible map center
                        final DownloadedMap downloadedMap = mapManager.getRenderableDownloadedMap(availableMap.getMapId());
                        // A renderable downloaded map ends the scan. A covering map that is not
                        // downloaded can only become the display map. Example: if the first
                        // covering map A is not downloaded and the second, B, is, display ends as
                        // A and search as B.
                        if (downloadedMap != null) {
                            // found the best map for search and display - exit loop
                            if (mapForDisplay == null) {
                                mapForDisplay = downloadedMap;
                            }
                            mapForSearch = downloadedMap;
                            break;
                        } else if (mapForDisplay == null) {
                            mapForDisplay = availableMap;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // updateUI runs on every resume and again after each first-page result, so the header
        // follows the latest map choice.
        updateUI();
    }

    private void updateUI() {
        if (mapForDisplay != null) {
            String placeName = mapForDisplay.getNameLocalized();
            final String countryName = mapForDisplay.getCountryNameLocalized();
            collapsingToolbarLayout.setTitle(placeName);
            // The country line shows only when it differs from the place name, or when the place
            // name is null. A place and a country with the same name leave the line empty.
            if (placeName == null || !placeName.equals(countryName)) {
                tvLocation.setText(countryName);
            } else {
                tvLocation.setText(null);
            }
            final String headerImageUrl = "https://mapimage.maps-host.example/" + mapForDisplay.getMapId() + "/small/image";
            // Only a non-null bitmap replaces the header image; a load error is just logged and
            // the current image stays.
            ElbedorImageLoader.getInstance().get(headerImageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        mHeaderImage.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.v("TopPlaceFragment#loadImage", "Image error");
                }
            });
        } else {
            // Without a display map, the generic title is shown and the country line is cleared.
            collapsingToolbarLayout.setTitle(getString(R.string.top_places));
            tvLocation.setText(null);
        }
    }

    private int calculateSearchRadius(BoundingBox boundingBox) {
        // The radius is the distance from the box center to its north-east corner; a null box
        // counts as 0.
        double boxRadiusInMeters = (boundingBox != null) ? boundingBox.getCenter().distanceToMeters(boundingBox.getNE()) : 0;
        // A floor of 60000 applies. Example: a corner distance of 30000 gives 45000, so the result
        // is 60000; a distance of 100000 gives 150000.
        return (int) Math.max(60000, boxRadiusInMeters * 1.5);
    }

    private void refreshData() {
        final FragmentActivity activity = getActivity();
        final Integer forcedMapId;
        // Only a TopPoiActivity host supplies a forced id and bounds; any other host gets null for
        // both, so fetchMaps is skipped.
        if (activity instanceof TopPoiActivity) {
            final TopPoiActivity topPoiActivity = (TopPoiActivity) activity;
            forcedMapId = topPoiActivity.getForcedMapId();
            visibleMapBounds = topPoiActivity.getVisibleBoundingBox();
        } else {
            forcedMapId = null;
            visibleMapBounds = null;
        }
        // The loader is shown and the list hidden; onResult reverses this when a page arrives.
        pbLoading.setVisibility(View.VISIBLE);
        rvTopPoiList.setVisibility(View.GONE);
        // The map lookup runs on the thread pool. The query is built and sent in onPostExecute on
        // the main thread, after the map fields are set.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Without visible bounds and without a forced map id, fetchMaps is not called at
                // all.
                if (visibleMapBounds != null || forcedMapId != null) {
                    fetchMaps(forcedMapId);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // If the fragment was detached during the lookup, the search is skipped, since
                // getString and startActivityForResult need an attached fragment.
                if (!isAdded()) {
                    return;
                }
                // A region search in the top-places context, limited to the listed category ids,
                // with destination search off and an online-preference limit of 3000.
                final ElbedorSearchQuery query = new ElbedorSearchQuery(ElbedorSearchQuery.SearchContext.TOP_PLACES)
                        .setSearchType(ElbedorSearchQuery.SearchType.SEARCH_TYPE_REGION)
                        .setForceDestinationSearch(false)
                        .addCategoryIdsToInclude(
                                "4d4b7105d754a06375d81259",
                                "4d4b7105d754a06374d81259",
                                "4d4b7105d754a06376d81259",
                                "4d4b7105d754a06377d81259",
                                "4d4b7104d754a06370d81259",
                                "11e5a4515752569e6911_ulm")
                        .setPreferOnlineTimeLimit(3000);

                // The box follows getBoundingBoxForSearch's order; with no box, the query carries
                // no location, radius or precision.
                final BoundingBox boundingBox = getBoundingBoxForSearch();
                if (boundingBox != null) {
                    final int searchRadius = calculateSearchRadius(boundingBox);
                    // Precision is a third of the radius, so a radius of 60000 gives 20000.
                    final int searchPrecision = searchRadius / 3;
                    query.setLocation(boundingBox.getCenter())
                            .setRadius(searchRadius)
                            .setPrecision(searchPrecision)
                            .setVisibleMapBounds(boundingBox);
                }
                // The map id is added only when fetchMaps found a downloaded map.
                if (mapForSearch != null) {
                    query.setMapId(mapForSearch.getMapId());
                }
                searchManager.search(query, new SearchResultListener() {
                    @Override
                    public void onResult(@NonNull ElbedorSearchResult result) {
                        // Replacing the last result makes scroll paging continue from this new
                        // query, not from an earlier one.
                        lastSearchResult = result;
                        mPoiAdapter.setItems(result.getSearchResults());
                        pbLoading.setVisibility(View.GONE);
                        rvTopPoiList.setVisibility(View.VISIBLE);
                        updateUI();
                    }

                    @Override
                    public void onError(@NonNull Exception error) {
                        if (error instanceof EmptySearchResultException) {
                            // An empty result is still handled as a success, so the list is shown
                            // empty and the header is updated.
                            onResult(((EmptySearchResultException) error).getResult());
                        } else {
                            // Any other error opens the offline map picker, whose answer returns
                            // as REQUEST_SELECT_MAP.
                            final Activity activity = getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                startActivityForResult(OfflineSearchNoMapActivity.getDefaultIntent(activity, getString(R.string.top_places)), REQUEST_SELECT_MAP);
                            }
                        }
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Nullable
    private BoundingBox getBoundingBoxForSearch() {
        // Order of precedence: visible bounds, then the search map's largest box, then the display
        // map's largest box; null if none applies.
        BoundingBox boundingBox = visibleMapBounds;
        if (boundingBox == null) {
            boundingBox = (mapForSearch != null) ? mapForSearch.detectLargestBox() : null;
        }
        if (boundingBox == null) {
            boundingBox = (mapForDisplay != null) ? mapForDisplay.detectLargestBox() : null;
        }
        return boundingBox;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_POI_DETAIL:
                if (lastClickedPlace != null) {
                    // Refreshes the clicked place object's state from the local database; the
                    // adapter is not notified here.
                    lastClickedPlace.loadFromLocalDb(activity.getContentResolver());
                }
                break;
            case REQUEST_SELECT_MAP:
                // A selected map together with the extra is stored as the forced map. A cancel
                // finishes the host activity. In every case the data is refreshed again.
                if (resultCode == OfflineSearchNoMapActivity.RESULT_MAP_SELECTED && data.hasExtra(OfflineSearchNoMapActivity.EXTRA_SELECTED_MAP_ID) && activity instanceof TopPoiActivity) {
                    ((TopPoiActivity) activity).setForcedMapId(data.getIntExtra(OfflineSearchNoMapActivity.EXTRA_SELECTED_MAP_ID, 0));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    activity.finish();
                }
                refreshData();
                break;
        }
    }

    /**
     * List adapter with an optional header row above Place items. Item clicks and header clicks
     * start screens from the enclosing fragment.
     */
    private class TopPlaceAdapter extends RecyclerAdapterWithHeader<TopPlaceAdapter.HeaderViewHolder, TopPlaceAdapter.ItemViewHolder, Place> {

        private String fallbackLocationText;

        private TopPlaceAdapter(String fallbackLocationText) {
            // Starts with no items; setItems and addItems fill it from search results.
            super(null);
            this.fallbackLocationText = fallbackLocationText;
        }

        @Override
        protected boolean hasHeader() {
            // The header is shown unless the user property is set. It is read on each call, so a
            // change takes effect the next time the adapter asks.
            return !UserPropertyManager.getInstance().has("HIDE_GETYOURGUIDE");
        }

        @Override
        protected HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_top_places_ads, parent, false);
            final CardView gygBanner = (CardView) root.findViewById(R.id.gyg_tickets_tours);
            final CardView viatorCard = (CardView) root.findViewById(R.id.cv_top_poi_header_viator_app_ad);
            // Only the first card gets a click handler; the second card is hidden just below.
            gygBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = getContext();
                    final BoundingBox boundingBox = getBoundingBoxForSearch();
                    // A tap needs a context and a search box. The location id is looked up by
                    // display map id and is null when no display map or no entry exists.
                    if (context != null && boundingBox != null) {
                        final String gygLocationId = mapForDisplay != null ? Const.MAP_ID_TO_GYG_LOCATION_ID.get(mapForDisplay.getMapId()) : null;
                        startActivity(ToursActivity.getDefaultIntent(context, boundingBox, gygLocationId, null, ToursActivity.ScreenSource.TOP_PLACES, ToursActivity.BookingScreen.TOP_PLACES_TOUR_AGGREGATION, null));
                    }
                }
            });
            viatorCard.setVisibility(View.GONE);
            return new HeaderViewHolder(root);
        }

        @Override
        protected void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {
        }

        @Override
        protected ItemViewHolder onCreateItemViewHOlder(ViewGroup parent, int position) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.top_poi_item, parent, false));
        }

        @Override
        protected void onBindItemViewHolder(final ItemViewHolder holder, final int listPosition) {
            final Place place = getItem(listPosition);
            if (place == null) {
                return;
            }
            holder.tvTitle.setText(place.getLocalizedName());
            holder.tvCategory.setVisibility(View.VISIBLE);
            holder.tvCategory.setText(place.getDisplayCategoryName());
            // Precedence for the location line: the localized description, then the global one,
            // both upper-cased; otherwise the fallback map name, which may be null.
            String locationText = fallbackLocationText;
            final String localizedLocationDescription = place.getLocalizedLocationDescription();
            if (localizedLocationDescription != null) {
                locationText = localizedLocationDescription.toUpperCase();
            } else {
                final String locationDescriptionEnglish = place.getLocationDescriptionGlobal();
                if (locationDescriptionEnglish != null) {
                    locationText = locationDescriptionEnglish.toUpperCase();
                }
            }
            holder.tvLocation.setText(locationText);
            // The category icon is set centered first, so a recycled row never keeps a previous
            // place's cover image while a new one loads.
            holder.ivPoiImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.ivPoiImage.setImageResource(place.getPrimaryCategory().getCategoryIconDrawableResourceId());
            final Long uniqueId = place.getUniqueId();
            // A null or zero id skips the cover-image request, and the icon stays.
            if (uniqueId != null && uniqueId != 0) {
                ElbedorImageLoader.getInstance().getCoverImage(uniqueId, ElbedorImageLoader.Size.THUMB, true, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            // A bitmap available at once is shown cropped. One that arrives later
                            // only triggers notifyItemChanged, so the row rebinds and asks for the
                            // image again.
                            if (isImmediate) {
                                holder.ivPoiImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                holder.ivPoiImage.setImageBitmap(response.getBitmap());
                            } else {
                                notifyItemChanged(listPosition);
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.d("TopPoiAdapter.onErrorResponse", error);
                    }
                });
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private LinearLayout llItemView;
            private TextView tvTitle;
            private TextView tvCategory;
            private TextView tvLocation;
            private ImageView ivPoiImage;

            private ItemViewHolder(@NonNull View view) {
                super(view);
                llItemView = (LinearLayout) view.findViewById(R.id.ll_item_view);
                tvTitle = ((TextView) view.findViewById(R.id.top_poi_title));
                tvCategory = ((TextView) view.findViewById(R.id.top_poi_category));
                tvLocation = (TextView) view.findViewById(R.id.top_poi_location);
                ivPoiImage = (ImageView) view.findViewById(R.id.iv_top_poi_image);

                llItemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The position comes from getAdapterPosition at tap time; a null item from getItem
                // ends the click without action.
                final Place place = TopPlaceAdapter.this.getItem(getAdapterPosition());
                if (place != null) {
                    lastClickedPlace = place;
                    final FragmentActivity activity = getActivity();
                    if (activity != null) {
                        startActivityForResult(PoiActivity.getDefaultIntent(activity, place, null, PoiActivity.ScreenSource.TOP_PLACES), REQUEST_POI_DETAIL);
                    }
                }
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private HeaderViewHolder(@NonNull View headerView) {
                super(headerView);
            }
        }
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Blocks overlapping next-page requests. It is cleared in both callbacks, so a failed page
         * can be retried on the next scroll.
         */
        private boolean nextPageRequestInProgress = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            final int totalItemCount = rvTopPoiListLayoutManager.getItemCount();
            final int lastVisibleItem = rvTopPoiListLayoutManager.findLastVisibleItemPosition();
            // request next page when the last visible item is within the last 25 items of the list
            final boolean searchListIsClose2End = totalItemCount > 0 && lastVisibleItem > totalItemCount - 25;
            if (
                    // no request in progress:
                    !nextPageRequestInProgress &&
                            // if next page exists:
                            lastSearchResult != null && !lastSearchResult.isLastPage() &&
                            // if list is close to its end:
                            searchListIsClose2End) {
                nextPageRequestInProgress = true;
                // Uses the callable from the latest result. The new page replaces lastSearchResult
                // and its items are appended, so each page is requested only once.
                searchManager.search(
                        lastSearchResult.getNextSearchCallable(),
                        new SearchResultListener() {
                            @Override
                            public void onResult(@NonNull ElbedorSearchResult result) {
                                lastSearchResult = result;
                                final List<Place> searchResults = result.getSearchResults();
                                mPoiAdapter.addItems(searchResults);
                                nextPageRequestInProgress = false;
                            }

                            @Override
                            public void onError(@NonNull Exception error) {
                                Logger.e("TopPlaceFragment.refreshData", "Getting next top poi page failed", error);
                                nextPageRequestInProgress = false;
                            }
                        });
            }
        }
    }

}
