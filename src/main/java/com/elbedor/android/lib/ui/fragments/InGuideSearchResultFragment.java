/*
 * Shows in-guide search results in a ViewPager with a best-match page and, only when both a recent
 * location fix and a map center from the intent exist, a nearby page. updateSearch starts
 * PoiSearchAsyncTasks on the thread pool: a null center asks PoiProvider for best-match results,
 * and the map center asks for nearby results. Each task's onPostExecute drops results whose query
 * no longer matches the activity's current query. Surviving results go through setPoiResult to the
 * page fragment registered at position 0 or 1, and for best match they also toggle the hotel
 * booking button. loadMoreData reuses the lastQuery and lastMapId values stored by updateSearch to
 * request the next page.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.maps.SortedPoi;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.ui.activities.InGuideSearchActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;

import java.util.ArrayList;
import java.util.List;

public class InGuideSearchResultFragment extends UlmFragment implements View.OnClickListener {

    /**
     * The booking button appears when the first min(10, size) results all have add-on entries, or
     * when at least half of all results do.
     */
    private static final int NUM_HOTELS_TO_SHOW_BOOKING_BUTTON_THRESHOLD = 10;
    private static final double NUM_HOTELS_RATIO_TO_SHOW_BOOKING_BUTTON = 0.5;

    /**
     * Stored by updateSearch and reused by loadMoreData; -1 means no search with a map id has run
     * yet.
     */
    String lastQuery = "";
    int lastMapId = -1;
    /**
     * Null when the intent has no usable coordinates, and then no nearby search is ever started.
     */
    private GeoPoint lastMapCenter;

    private boolean isLocationAvailable;

    private LinearLayout llTabBar;
    private RelativeLayout rlBottomButtons;
    private View btnBookHotels;
    private ImageView btnShowOnMap;

    private Button btnBestMatch;
    private Button btnNearby;

    private List<SortedPoi> poisBestMatch = new ArrayList<SortedPoi>();
    private List<SortedPoi> poisNearby = new ArrayList<SortedPoi>();

    private ViewPager mViewPager;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.i("InGuideSearchResultFragment.onCreateView");
        View v = inflater.inflate(R.layout.fragment_inguide_search_result, null);
        llTabBar = (LinearLayout) v.findViewById(R.id.llTabBar);
        rlBottomButtons = (RelativeLayout) v.findViewById(R.id.rlBottomButtons);
        mViewPager = (ViewPager) v.findViewById(R.id.pager);
        btnShowOnMap = (ImageView) v.findViewById(R.id.btnShowOnMap);
        btnBookHotels = v.findViewById(R.id.btnBookHotels);

        btnBestMatch = (Button) v.findViewById(R.id.btnBestMatch);
        btnNearby = (Button) v.findViewById(R.id.btnNearby);

        btnBookHotels.setOnClickListener(this);
        btnShowOnMap.setOnClickListener(this);
        btnBestMatch.setOnClickListener(this);
        btnNearby.setOnClickListener(this);

        Intent i = getActivity().getIntent();
        // Missing extras default to 0, so absent coordinates arrive as (0, 0).
        lastMapCenter = new GeoPoint(i.getDoubleExtra("EXTRA_LAT", 0), i.getDoubleExtra("EXTRA_LON", 0));

        if(lastMapCenter.getLatitude() == 0 && lastMapCenter.getLongitude() == 0) {
            // invalid center coords
            lastMapCenter = null;
        }

        LocationEngine locationEngine = LocationEngine.getInstance(getActivity());
        // The argument is 600,000, ten minutes in milliseconds. The flag also fixes the pager's
        // page count, so it must be set before the adapter is created.
        isLocationAvailable =  (locationEngine != null && locationEngine.getRecentLocation(10 * 60 * 1000) != null && lastMapCenter != null);

        // With the tab bar gone, the pager takes over the top inset padding that the tab bar would
        // otherwise carry.
        if(!isLocationAvailable) {
            llTabBar.setVisibility(View.GONE);
            // android status & action bar height
            mViewPager.setPadding(0, getTintManager().getConfig().getPixelInsetTop(true), 0, 0);
        }

        // A limit of 2 keeps both pages alive, so their fragments stay registered and showLoading
        // and setPoiResult can reach the page that is not on screen.
        mViewPager.setOffscreenPageLimit(2);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Swipes update the tab buttons, and button clicks change the page through setCurrentItem,
        // so both paths end in setSelectedTab.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setSelectedTab(position);
            }
        });
        // Needs btnBestMatch and btnNearby, which are looked up above.
        setSelectedTab(0);

        // android status & action bar height
        llTabBar.setPadding(0, getTintManager().getConfig().getPixelInsetTop(true), 0, 0);
        rlBottomButtons.setPadding(0, 0, 0, this.getTintManager().getConfig().getPixelInsetBottom());

        return v;
    }

    private void setSelectedTab(int pos) {
        // Only positions 0 and 1 exist, so any position other than 0 selects Nearby.
        boolean isBestMatch = pos == 0;
        btnBestMatch.setSelected(isBestMatch);
        btnNearby.setSelected(!isBestMatch);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBestMatch) {
            mViewPager.setCurrentItem(0);
        } else if (id == R.id.btnNearby) {
            mViewPager.setCurrentItem(1);
        } else if (id == R.id.btnBookHotels) {
            getInGuideSearchActivity().openBookHotelsLink();
        } else if (id == R.id.btnShowOnMap) {
            showOnMap();
        }
    }

    private void showOnMap() {
        // The query is saved to preferences before the map opens. The bundle asks the map activity
        // to run a search for that query and list the POIs zoomed out, and finishing this activity
        // removes it from the back stack.
        PreferenceHelper.setMostRecentInGuideSearchQuery(getActivity(), getInGuideSearchActivity().getCurrentSearchQuery());
        Bundle bundle = new Bundle();
        bundle.putString("action_key", Intent.ACTION_SEARCH);
        bundle.putString(SearchManager.QUERY, getInGuideSearchActivity().getCurrentSearchQuery());
        bundle.putBoolean("listpois", true);
        bundle.putBoolean("listpoisshouldzoomout", true);
        FrameworkHelper.startViewMapActivity(getActivity(), getInGuideSearchActivity().getMapId(), bundle);
        getActivity().finish();
    }
    private InGuideSearchActivity getInGuideSearchActivity() {
        return (InGuideSearchActivity) getActivity();
    }

    public void updateSearch(String query, int mapId){
        // show loading spinner
        if(mapId != -1) {
            showLoading();
            // Both searches run in parallel. A null center means best match, and lastMapCenter
            // means nearby; without a map center there is no nearby search.
            new PoiSearchAsyncTask(query, mapId, null, InGuideSearchActivity.Pagination.FirstPage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            if (lastMapCenter != null) {
                new PoiSearchAsyncTask(query, mapId, lastMapCenter, InGuideSearchActivity.Pagination.FirstPage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Stored after the tasks start so that later loadMoreData calls page through this same
            // query and map.
            lastQuery = query;
            lastMapId = mapId;
        }
    }

    public void showLoading() {
        // Pages that are not currently instantiated have no registered fragment and are skipped;
        // they get their data when they are created.
        if(mSectionsPagerAdapter != null) {
            if(mSectionsPagerAdapter.getRegisteredFragment(0) != null) {
                mSectionsPagerAdapter.getRegisteredFragment(0).showLoading();
            }
            if(mSectionsPagerAdapter.getRegisteredFragment(1) != null) {
                mSectionsPagerAdapter.getRegisteredFragment(1).showLoading();
            }
        }
    }

     public void loadMoreData(boolean isSearchBestMatch) {
        // Best match passes a null center. The nearby page exists only when lastMapCenter was
        // non-null in onCreateView, so a nearby request carries that center.
        new PoiSearchAsyncTask(lastQuery, lastMapId, isSearchBestMatch ? null : lastMapCenter, InGuideSearchActivity.Pagination.NextPage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public List<SortedPoi> getPoisBestMatch() {
        return poisBestMatch;
    }

    public List<SortedPoi> getPoisNearby() {
        return poisNearby;
    }

    /**
     * The stored list for the chosen page is replaced with the given list. Only best-match results
     * change the booking button, so nearby results leave it as it was.
     */
    public void setPoiResult(boolean isSearchBestMatch, List<SortedPoi> pois, String query, int mapId) {
        // show hotel booking button?
        if(isSearchBestMatch) {
            if(shouldShowBookingButton(pois)) {
                btnBookHotels.setVisibility(View.VISIBLE);
            } else {
                btnBookHotels.setVisibility(View.GONE);
            }
        }

        //Update pois
        if(isSearchBestMatch) {
            poisBestMatch = pois;
            if(mSectionsPagerAdapter != null && mSectionsPagerAdapter.getRegisteredFragment(0) != null) {
                mSectionsPagerAdapter.getRegisteredFragment(0).setPoiData(pois, query, mapId);
            }
        } else {
            poisNearby = pois;
            if(mSectionsPagerAdapter != null && mSectionsPagerAdapter.getRegisteredFragment(1) != null) {
                mSectionsPagerAdapter.getRegisteredFragment(1).setPoiData(pois, query, mapId);
            }
        }
    }

    /**
     * A POI counts when hasAddonEntry() is true, and a null or empty list gives false. For
     * example, 20 results with 3 leading matches and 8 in total give threshold min(10,20)=10: 3 <
     * 10 and 8 < 0.5*20=10, so false. Four results that all match give threshold 4 and 4 leading
     * matches, so true.
     */
    private boolean shouldShowBookingButton(List<SortedPoi> pois) {
        if(pois != null && pois.size() != 0) {
            int numInitialHotels = 0;
            boolean foundFirstNonHotel = false;
            int numTotalHotels = 0;

            // Capping at the list size lets a short list made only of matching POIs still qualify.
            int hotelsThreshold = Math.min(NUM_HOTELS_TO_SHOW_BOOKING_BUTTON_THRESHOLD, pois.size());

            for(SortedPoi poi : pois) {
                if(poi.poi.hasAddonEntry()) {
                    numTotalHotels++;
                    if(!foundFirstNonHotel) {
                        numInitialHotels++;
                    }
                } else {
                    foundFirstNonHotel = true;
                }
            }

            if(numInitialHotels >= hotelsThreshold || numTotalHotels >= NUM_HOTELS_RATIO_TO_SHOW_BOOKING_BUTTON * pois.size()) {
                return true;
            }
        }
        return false;
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Maps each pager position to its live fragment. Entries are added in instantiateItem and
         * removed in destroyItem, so getRegisteredFragment returns null for a page that does not
         * currently exist.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Follows isLocationAvailable, which is set once in onCreateView before this adapter
            // exists.
            return isLocationAvailable ? 2 : 1;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 builds the best-match list fragment (argument true) and position 1 builds
            // the nearby one.
            return InGuideSearchResultListFragment.newInstance(position == 0);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation super.instantiateItem can return a fragment already held by the
            // FragmentManager without calling getItem, so recording the fragment here covers both
            // cases.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public InGuideSearchResultListFragment getRegisteredFragment(int position) {
            // The cast holds because getItem only ever creates InGuideSearchResultListFragment
            // instances.
            return (InGuideSearchResultListFragment) registeredFragments.get(position);
        }
    }

    public class PoiSearchAsyncTask extends AsyncTask<Void, Void, List<SortedPoi>> {
        private int mapId;
        private String query;
        /**
         * Shadows the outer field; null makes this task a best-match search and non-null makes it
         * a nearby search.
         */
        private GeoPoint lastMapCenter;
        private InGuideSearchActivity.Pagination pagination;

        public PoiSearchAsyncTask(String query, int mapId, GeoPoint lastMapCenter, InGuideSearchActivity.Pagination pagination) {
            Logger.i("PoiSearchAsyncTask", "PoiSearchAsyncTask: " + query);
            this.query = query;
            this.mapId = mapId;
            this.lastMapCenter = lastMapCenter;
            this.pagination = pagination;
        }

        @Override
        protected List<SortedPoi> doInBackground(Void... nothing) {
            // Stays null when PoiProvider throws NotAvailableException, and onPostExecute then
            // returns without touching the pages.
            List<SortedPoi> pois = null;
            try {
                pois = PoiProvider.getInstance(getActivity()).processSearchRequest(query, mapId, lastMapCenter, pagination);
                PoiProvider.getInstance(getActivity()).loadRecommendationsForSortedPois(pois);
                Logger.i("PoiSearchAsyncTask", "doInBackground - found: " + (pois != null ? pois.size() : 0) + " for: " + query + " lastMapCenter "
                        + (lastMapCenter == null ? "null" : " (" + lastMapCenter.getLatitude() + ", " + lastMapCenter.getLongitude() + ")"));

            } catch (NotAvailableException e) {
                e.printStackTrace();
            }

            return pois;
        }

        @Override
        protected void onPostExecute(List<SortedPoi> pois) {

            InGuideSearchActivity activity = getInGuideSearchActivity();
            PoiProvider poiProvider = PoiProvider.getInstance(getActivity());
            // Results are dropped when there are none, or when the activity is gone or finishing,
            // or when no provider is available.
            if(    pois != null
                    && activity != null
                    && poiProvider != null
                    && activity.isFinishing() == false) {

                String currQuery = activity.getCurrentSearchQuery();
                if(currQuery == null || currQuery.equals(query) != true) {
                    // we need the pois for the search query activity.getCurrentSearchQuery()
                    // and this is the result for this.query
                    return;
                }

                // Passes this task's query and whether it was a best-match search, meaning one
                // with a null center.
                poiProvider.cleanResultMemoryExcept(query, lastMapCenter == null ? true : false);
            } else {
                return;
            }

            if(pois != null) {
                // A null center routes the results to the best-match page at position 0, and a
                // non-null center routes them to the nearby page at position 1.
                setPoiResult(lastMapCenter == null, pois, query, mapId);
            }
        }
    }
}
