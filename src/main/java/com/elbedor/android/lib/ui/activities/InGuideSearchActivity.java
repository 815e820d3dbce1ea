/*
 * Searches points of interest inside one map. onCreate reads the map id from the launch extras and
 * looks up the map name for the search hint; the SearchView itself only exists after
 * onCreateOptionsMenu, which is why several methods check it for null. Every text change passes
 * through showFragmentForQuery: an empty query shows the category list and clears the results,
 * while any other text shows the result list and is handed to the result fragment's updateSearch.
 * The query survives recreation through the saved-instance bundle and otherwise falls back to the
 * most recent query from PreferenceHelper. Home and back first clear a non-empty query and only
 * finish the activity once it is empty.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.GeographyHelper;
import com.elbedor.android.util.renderer.MapHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.maps.DownloadedMap;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.PoiType;
import com.elbedor.android.lib.maps.SortedPoi;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.InGuideSearchCategoryFragment;
import com.elbedor.android.lib.ui.fragments.InGuideSearchResultFragment;
import com.elbedor.android.lib.ui.fragments.PoiDetailFragment;

import java.util.ArrayList;
import java.util.List;

public class InGuideSearchActivity extends ElbedorActivity implements SearchView.OnQueryTextListener {

    public final static String EXTRA_MAP_ID = "EXTRA_MAP_ID";
    public final static String EXTRA_LAT = "EXTRA_LAT";
    public final static String EXTRA_LON = "EXTRA_LON";
    public final static int REQUEST_CODE_POI_DETAIL = 44;
    private static final String EXTRA_LAST_QUERY = "lastSearchQuery";
    /**
     * Stays -1 when the launch intent carries no EXTRA_MAP_ID, and that value is passed on to the
     * result fragment.
     */
    private int mapId = -1;
    private InGuideSearchResultFragment mPagerFragment;
    private InGuideSearchCategoryFragment mCategoryFragment;
    private RelativeLayout rlContainerCategory;
    private RelativeLayout rlContainerList;
    private SearchView mSearchView;
    private String mapName = "";
    private String lastQuery = "";
    /**
     * Fetched lazily in closeKeyboard and reused afterwards.
     */
    private InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.v("InGuideSearchActivity.onCreate");

        setContentView(R.layout.activity_inguide_search);
        tintManager.setNavigationBarAlpha(0f);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_MAP_ID)) {
            mapId = getIntent().getExtras().getInt(EXTRA_MAP_ID);
            try {
                // If the map is not available, mapName stays "" and the search hint is built with
                // an empty name.
                mapName = MapProvider.getInstance().getAvailableMap(mapId).getIName();
            } catch (NotAvailableException e) {
            }
        }

        mPagerFragment = (InGuideSearchResultFragment) getFragmentManager().findFragmentById(R.id.fragment_inguide_search_result);
        mCategoryFragment = (InGuideSearchCategoryFragment) getFragmentManager().findFragmentById(R.id.fragment_inguide_search_category);
        rlContainerList = (RelativeLayout) findViewById(R.id.rl_container_result_list);
        rlContainerCategory = (RelativeLayout) findViewById(R.id.rl_container_category_list);

        // The restored query is only applied in onCreateOptionsMenu, because the SearchView does
        // not exist yet at this point.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_LAST_QUERY)) {
            lastQuery = savedInstanceState.getString(EXTRA_LAST_QUERY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty query is saved, so an empty one falls back to the stored recent query
        // after recreation.
        if (mSearchView != null && !mSearchView.getQuery().toString().equals("")) {
            outState.putString(EXTRA_LAST_QUERY, mSearchView.getQuery().toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.inguide_search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_frag_searchview);
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint(getString(R.string.search_in_guide_hint, mapName));

        DeviceHelper.styleSearchView(mSearchView, this);

        // A query restored from the bundle takes precedence; otherwise the most recent stored
        // query is used.
        if (lastQuery.equals("")) {
            lastQuery = PreferenceHelper.getMostRecentInGuideSearchQuery(this);
        }
        mSearchView.setQuery(lastQuery, false);

        final SearchView.SearchAutoComplete searchTextView = (SearchView.SearchAutoComplete) mSearchView.findViewById(R.id.search_src_text);

        // The keyboard's action key is routed to onQueryTextSubmit, which only clears focus.
        // Returning true consumes the event.
        searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                CharSequence query = searchTextView.getText();
                if (query == null) query = "";
                InGuideSearchActivity.this.onQueryTextSubmit(query.toString());
                return true;
            }
        });

        // Expanding the view and requesting focus opens the search field straight away.
        mSearchView.setIconified(false);
        mSearchView.requestFocus();

        // Returning true from onClose marks the close as handled, and re-expanding keeps the
        // search field open instead of collapsing it to an icon.
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                mSearchView.onActionViewExpanded();
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.menu_frag_searchview) {
            onSearchRequested();
        } else if (item.getItemId() == android.R.id.home) {
            // Up with text in the field clears the query (with submit true) rather than leaving;
            // an empty query finishes the activity.
            if (mSearchView != null && mSearchView.getQuery() != null && mSearchView.getQuery().length() != 0) {
                mSearchView.setQuery("", true);
            } else {
                finish();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Shows the category's name as the query without submitting it, empties the results, shows
     * loading and hides the keyboard.
     */
    public void setPoiTypeForQuery(PoiType poiType) {
        mSearchView.setQuery(poiType.getName(), false);
        resetSearchResults();
        closeKeyboard();
    }

    private void resetSearchResults() {
        List<SortedPoi> pois = new ArrayList<SortedPoi>();
        // Called once with each flag value so that both result sets are emptied with the same
        // empty list.
        mPagerFragment.setPoiResult(true, pois, "", mapId);
        mPagerFragment.setPoiResult(false, pois, "", mapId);
        mPagerFragment.showLoading();
    }

    public String getCurrentSearchQuery() {
        // Returns "" until the menu has created the SearchView.
        return mSearchView != null ? mSearchView.getQuery().toString() : "";
    }

    public void closeKeyboard() {
        if (mSearchView != null) mSearchView.clearFocus();
        if (imm == null) imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (mSearchView != null && imm != null) imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Logger.v("InGuideSearchActivity.onQueryTextSubmit " + query);
        mSearchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // showFragmentForQuery returns true only for a null or empty query, so no search runs in
        // that case.
        if (!showFragmentForQuery(newText)) {
            mPagerFragment.updateSearch(newText, mapId);
        }
        return true;
    }

    public int getMapId() {
        return mapId;
    }

    public InGuideSearchResultFragment getInGuideSearchResultFragment() {
        return mPagerFragment;
    }

    private boolean showFragmentForQuery(String query) {
        boolean result = false;
        if (query == null || query.equals("")) {
            rlContainerCategory.setVisibility(View.VISIBLE);
            rlContainerList.setVisibility(View.GONE);
            // Clearing the stored query means a later start shows the categories instead of the
            // old search.
            PreferenceHelper.setMostRecentInGuideSearchQuery(getApplicationContext(), "");
            resetSearchResults();
            result = true;
        } else {
            rlContainerList.setVisibility(View.VISIBLE);
            rlContainerCategory.setVisibility(View.GONE);
        }

        return result;
    }

    public void openBookHotelsLink() {
        try {
            DownloadedMap currentMap = MapProvider.getInstance().getDownloadedMap(getMapId());
            Rect boundary = currentMap.getBoundary();
            // The radius is half the distance between the boundary's top-left and bottom-right
            // corners, divided by 1000 and rounded up. A distance of 7300 gives ceil(3.65) = 4.0.
            double radius = Math.ceil(GeographyHelper.sphericalDistance(boundary.left, boundary.top, boundary.right, boundary.bottom) / 2000.0);
            // The boundary centre is converted to degrees; Y gives latitude and X gives longitude.
            // Rect's centerY and centerX are integer midpoints.
            double lat = MapHelper.toDegrees(boundary.centerY());
            double lon = MapHelper.toDegrees(boundary.centerX());
            // The doubles are appended in their default string form, so the radius appears as, for
            // example, "4.0".
            String url = PoiDetailFragment.getBookingDomain(this) + "searchresults.html?aid=YOUR_AFFILIATE_ID&latitude=" + lat + "&longitude=" + lon + "&radius=" + radius;
            Logger.d("InGuideSearchActivity.openBookHotelsLink", "opening url:" + url);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } catch (NotAvailableException e) {
            // When the downloaded map is not available, the error is only logged and no browser is
            // opened.
            Logger.e("InGuideSearchActivity.openBookHotelsLink", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result from the POI detail screen closes this search screen as well.
        if (requestCode == REQUEST_CODE_POI_DETAIL && resultCode == RESULT_OK) finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Logger.v("InGuideSearchActivity.onBackPressed");
        // The query is trimmed before the check, so a query of only spaces finishes the activity
        // instead of being cleared.
        if (mSearchView != null && !mSearchView.getQuery().toString().trim().equals("")) {
            mSearchView.setQuery("", false);
            Logger.v("InGuideSearchActivity.onBackPressed query: " + mSearchView.getQuery());
        } else {
            finish();
        }
    }

    public static enum Pagination {AllResults, FirstPage, NextPage}
}
