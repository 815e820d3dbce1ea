/*
 * Shows a paged list of top places around the map area passed in the starting intent, under a
 * collapsing header with the map's city, country and a remote image. onCreateView reads the intent
 * extras, builds the list and adapter, starts the first region search through loadTopPois and
 * wires the header buttons. The first search result is stored in lastSearchResult, and the scroll
 * listener reads it to fetch and append later pages. onAttach must run first because mContext is
 * cast to the host activity. A tours button opens an installed tours app by deep link or falls
 * back to an in-app screen, and onResume decides whether the tours area and the ad card are shown.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.ToursHelper;
import com.elbedor.android.lib.common.search.SearchManager;
import com.elbedor.android.lib.common.search.SearchResultListener;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.TopPoiActivity;
import com.elbedor.android.lib.ui.adapters.TopPoiAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.maprenderergl.entities.VisibleMapAreaBBox;

import java.util.List;

public class TopPoiFragment extends ElbedorFragment implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Set in onAttach and cast to TopPoiActivity in onCreateView, so this fragment can only be
     * hosted by that activity.
     */
    Context mContext;

    /**
     * Kept from the last item click so onActivityResult can reload that place from the local
     * database when the detail screen returns.
     */
    Place selectedPoi;

    private int mMapId;
    /**
     * Null until the first search returns. The first result replaces it, and each later page
     * replaces it again, so its isLastPage and getNextSearchCallable always describe the newest
     * page.
     */
    private ElbedorSearchResult lastSearchResult;
    private GeoPoint visibleMapCenter;
    private VisibleMapAreaBBox visibleMapAreaBBox;

    private RecyclerView rvTopPoiList;
    private LinearLayoutManager rvTopPoiListLayoutManager;
    private TopPoiAdapter mPoiAdapter;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private ImageView mHeaderImage;

    private SearchManager searchManager;

    private LinearLayout llGygArea;
    private CardView cvViatorAppAd;

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        // Allows only one next-page request at a time. Both callbacks reset it, so a page that
        // failed loads again on the next scroll.
        private boolean nextPageRequestInProgress = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int totalItemCount = rvTopPoiListLayoutManager.getItemCount();
            int lastVisibleItem = rvTopPoiListLayoutManager.findLastVisibleItemPosition();

            // Asks for the next page once the user is within 25 items of the end. For example,
            // with 100 items loaded, a last visible position of 76 is greater than 75, so it
            // fires. No paging happens before the first page arrives, after the last page, or
            // while the list is empty.
            if (!nextPageRequestInProgress && lastSearchResult != null && !lastSearchResult.isLastPage() && totalItemCount > 0 && lastVisibleItem > totalItemCount - 25) {
                nextPageRequestInProgress = true;
                // The callable continues the query from the page held in lastSearchResult, so
                // loaded pages are appended in order.
                searchManager.search(lastSearchResult.getNextSearchCallable(), new SearchResultListener() {
                    @Override
                    public void onResult(ElbedorSearchResult result) {
                        lastSearchResult = result;
                        List<Place> pois = result.getSearchResults();
                        mPoiAdapter.addItems(pois);
                        nextPageRequestInProgress = false;
                    }

                    @Override
                    public void onError(Exception error) {
                        Logger.w("TopPoiFragment.loadTopPois", "Getting next top poi page failed", error);
                        nextPageRequestInProgress = false;
                    }
                });
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root parameters are not tied to the container.
        View mRootView = inflater.inflate(R.layout.fragment_top_poi, null);


        // The fragment's own toolbar becomes the host activity's action bar, which enables the up
        // arrow below.
        final Toolbar toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar_top_poi);
        ((TopPoiActivity) mContext).setSupportActionBar(toolbar);

        ActionBar supportActionBar = ((TopPoiActivity) mContext).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        collapsingToolbarLayout = (CollapsingToolbarLayout) mRootView.findViewById(R.id.ctl_top_poi);

        AppBarLayout appBarLayout = (AppBarLayout) mRootView.findViewById(R.id.abl_top_poi);
        // Lets onOffsetChanged show the title only when the header is fully collapsed.
        appBarLayout.addOnOffsetChangedListener(this);

        Intent intent = ((Activity) mContext).getIntent();
        // The map id defaults to 0 when the extra is missing. The center and the bounding box may
        // be null, and calculateSearchRadius and the tours button handle that case.
        mMapId = intent.getIntExtra("EXTRA_MAP_ID", 0);
        visibleMapCenter = intent.getParcelableExtra("EXTRA_VISIBLE_MAP_CENTER");
        visibleMapAreaBBox = intent.getParcelableExtra("EXTRA_SEARCH_VISIBLE_MAP_AREA_BBOX");

        // May be null. The header texts and the tours button's fallback coordinates are only used
        // when a map is found.
        final DownloadedMap map = MapManager.getInstance().getRenderableDownloadedMap(mMapId);
        String fallbackCurrency = "";
        if (map != null) {
            fallbackCurrency = map.getNameLocalized();
        }

        rvTopPoiList = (RecyclerView) mRootView.findViewById(R.id.rv_top_poi_list);
        rvTopPoiListLayoutManager = new LinearLayoutManager(mContext);
        rvTopPoiList.setLayoutManager(rvTopPoiListLayoutManager);

        searchManager = SearchManager.getInstance();
        mPoiAdapter = new TopPoiAdapter(mContext, fallbackCurrency, new TopPoiAdapter.OnTopPoiListener() {
            @Override
            public void onItemClick(int position) {
                selectedPoi = mPoiAdapter.getItem(position);
                FrameworkHelper.startViewPoiActivity((Activity) mContext, selectedPoi, "top_places_screen");
            }

            @Override
            public void onRefreshImage(int position) {
                // RecyclerView throws if notifyItemChanged is called during a layout pass, so an
                // image refresh that arrives then is skipped.
                if (mPoiAdapter != null && rvTopPoiList != null && !rvTopPoiList.isComputingLayout()) {
                    mPoiAdapter.notifyItemChanged(position);
                }
            }
        });
        rvTopPoiList.setAdapter(mPoiAdapter);
        // The listener depends on rvTopPoiListLayoutManager, mPoiAdapter and searchManager, all of
        // which are assigned above.
        rvTopPoiList.addOnScrollListener(onScrollListener);

        // Must come after the adapter is set, because the result callback calls
        // mPoiAdapter.setItems.
        loadTopPois();

        TextView mHeaderCity = (TextView) mRootView.findViewById(R.id.top_poi_header_city);
        TextView mHeaderCountry = (TextView) mRootView.findViewById(R.id.top_poi_header_country);

        if (map != null) {
            mHeaderCity.setText(map.getNameLocalized());
            mHeaderCountry.setText(map.getCountryNameLocalized());
        }

        mHeaderImage = (ImageView) mRootView.findViewById(R.id.top_poi_header_image);
        // The placeholder stays until the remote header image loads.
        mHeaderImage.setImageResource(R.drawable.topplaces_placeholder);

        llGygArea = (LinearLayout) mRootView.findViewById(R.id.gyg_area);

        CardView btnGygTicketsTours = (CardView) mRootView.findViewById(R.id.gyg_tickets_tours);
        btnGygTicketsTours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the tours app is installed, a search deep link is built from the visible map
                // center, or else from the map's last known position. If neither exists, uriStr
                // stays null and the click does nothing.
                if (DeviceHelper.isAppInstalled(mContext, "com.getyourguide.android")) {
                    String uriStr = null;

                    if (visibleMapCenter != null) {
                        uriStr = String.format("gyg://search?q=%s,%s&partner_id=%s", visibleMapCenter.getLatitude(), visibleMapCenter.getLongitude(), "GYG_PARTNER_ID");
                    } else if (map != null) {
                        uriStr = String.format("gyg://search?q=%s,%s&partner_id=%s", map.getLastLat(), map.getLastLng(), "GYG_PARTNER_ID");
                    }

                    if (uriStr != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        intent.setData(Uri.parse(uriStr));
                        startActivity(intent);

                        TrackingManager.getInstance().tagEvent("GYG_interaction", "screen", "top_places_screen", "app_opened", "yes");
                    }

                } else {
                    // If the app is not installed, the in-app tours screen for this map opens
                    // instead.
                    FrameworkHelper.startGYGActivity((Activity) mContext, mMapId, "top_places_screen", null, "Top places screen inside");
                }
            }
        });

        cvViatorAppAd = (CardView) mRootView.findViewById(R.id.cv_top_poi_header_viator_app_ad);
        cvViatorAppAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uriBuilder = ToursHelper.buildViatorAppInstallUrl("top places screen");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uriBuilder);
                mContext.startActivity(intent);

                TrackingManager.getInstance().tagEvent("GYG_app_ad_clicked", "screen", "top_places_screen");
            }
        });


        // Volley's ImageLoader may call onResponse immediately with a null bitmap on a cache miss
        // and again once the image loads. The null check keeps the placeholder until a real bitmap
        // arrives.
        ElbedorImageLoader.getInstance().get("http://mapimage.mapservice.example/" + mMapId + "/small/image", new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    mHeaderImage.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.v("TopPoiFragment#loadImage", "Image error");
            }
        });
        return mRootView;
    }


    /**
     * Calculates the search radius based on the BBox of the screen
     *
     * @return the search radius in meters
     */
    private int calculateSearchRadius() {
        double boxRadius = 0;

        if (visibleMapAreaBBox != null) {
            GeoPoint centerPoi = new GeoPoint(visibleMapAreaBBox.getCenterLat(), visibleMapAreaBBox.getCenterLng());
            // Takes the larger latitude and the larger longitude of the two corners, so the same
            // corner is used whichever order p1 and p2 are in. Its distance from the center is
            // about half the box diagonal.
            GeoPoint p1 = new GeoPoint(Math.max(visibleMapAreaBBox.getP1Lat(), visibleMapAreaBBox.getP2Lat()), Math.max(visibleMapAreaBBox.getP1Lng(), visibleMapAreaBBox.getP2Lng()));
            boxRadius = centerPoi.distanceToMeters(p1);
        }

        // The result is at least 60 km. A half-diagonal of 50,000 m gives 75,000. One of 30,000 m
        // gives 45,000, which is raised to 60,000. Without a box the result is 60,000.
        return (int) Math.max(60000.0, 1.5 * boxRadius);
    }

    private void loadTopPois() {
        int searchRadius = calculateSearchRadius();
        // Integer division, so a radius of 60,000 gives a precision of 20,000.
        int searchPrecision = searchRadius / 3;

        // Runs a region search of six category groups at 100 hits per page, with online lookup
        // limited to 3000 ms. Later pages come from the scroll listener, not from here.
        searchManager.search(new ElbedorSearchQuery()
                        .setSearchType(ElbedorSearchQuery.SearchType.SEARCH_TYPE_REGION)
                        .setLocation(visibleMapCenter)
                        .setRadius(searchRadius)
                        .setPrecision(searchPrecision)
                        .setVisibleMapAreaBBox(visibleMapAreaBBox)
                        .setHitsPerPage(100)
                        .setMaxHitsToRetrieve(0)
                        .addCategoriesToInclude(
                                Category.PredefinedAbstractCategory.PROFESSIONAL_AND_OTHER_PLACES,
                                Category.PredefinedAbstractCategory.FOOD,
                                Category.PredefinedAbstractCategory.NIGHTLIFE_SPOT,
                                Category.PredefinedAbstractCategory.OUTDOOR_AND_RECREATION,
                                Category.PredefinedAbstractCategory.ARTS_AND_ENTERTAINMENT,
                                Category.PredefinedAbstractCategory.WIKI)
                        .setOnlineTimeLimit(3000L),
                new SearchResultListener() {
                    @Override
                    public void onResult(ElbedorSearchResult result) {
                        // Storing the first page is what allows the scroll listener to start
                        // paging.
                        lastSearchResult = result;
                        mPoiAdapter.setItems(result.getSearchResults());
                    }

                    @Override
                    public void onError(Exception error) {
                        Logger.w("TopPoiFragment.loadTopPois", "Getting top pois failed", error);
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onResume() {
        // Checked in order. If the user property is set, the whole tours area is hidden and the ad
        // card is left as it is. Otherwise the ad card is hidden when it should not be shown. Only
        // when the card stays visible is the shown event tagged.
        if (UserPropertyManager.getInstance().has("HIDE_GETYOURGUIDE")) {
            llGygArea.setVisibility(View.GONE);
        } else if (!ToursHelper.shouldDisplayViatorAppAd(mContext)) {
            cvViatorAppAd.setVisibility(View.GONE);
        } else {
            TrackingManager.getInstance().tagEvent("GYG_app_ad_shown", "screen", "top_places_screen");
        }

        super.onResume();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The offset is zero when the header is fully expanded and equals minus the total scroll
        // range when it is fully collapsed. The title is shown only in the collapsed state and
        // cleared everywhere else.
        if (Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange()) {
            collapsingToolbarLayout.setTitle(getString(R.string.top_places));
        } else {
            collapsingToolbarLayout.setTitle("");
        }
    }

    //Dynamically refresh POI entries
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the place opened at onItemClick from the local database, whatever the request or
        // result code.
        if (selectedPoi != null) {
            selectedPoi.loadFromLocalDb(mContext.getContentResolver());
        }
    }
}
