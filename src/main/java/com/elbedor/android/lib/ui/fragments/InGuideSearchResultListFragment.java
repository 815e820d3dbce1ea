/*
 * Shows one of two search result lists, best match or nearby, inside InGuideSearchActivity, with
 * the choice fixed by a fragment argument. On first view it takes the matching list held by the
 * parent InGuideSearchResultFragment. After that the parent pushes results through setPoiData,
 * which either appends a further page for the same query or replaces everything for a new query.
 * Scrolling near the end asks the parent to load another page, and shouldTryToGetMoreResults
 * limits this to one request until a full page arrives or a new query starts. Tapping a row opens
 * PoiDetailActivity for that POI.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.manuelpeinado.fadingactionbar.Utils;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.SortedPoi;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.activities.InGuideSearchActivity;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.lib.ui.adapters.InGuideSearchResultListAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;

import java.util.ArrayList;
import java.util.List;

public class InGuideSearchResultListFragment extends UlmFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private RelativeLayout rlEmpty;
    /**
     * Starts empty so that onCreateView fills it from the parent fragment; setNewPoiData later
     * assigns the caller's list itself rather than a copy.
     */
    private List<SortedPoi> items = new ArrayList<>();
    private InGuideSearchResultListAdapter mAdapter;

    /**
     * Paging gate, cleared after one loadMoreData request and set again only by setPoiData, on a
     * new query or a same-query page of exactly 50.
     */
    private boolean shouldTryToGetMoreResults = true;
    private boolean isBestMatch = true;

    /**
     * Query of the previous setPoiData call; an equal query means the incoming pois are a further
     * page of the same search.
     */
    private String lastQuery = "";
    /**
     * Stays -1 until the first setPoiData, then drives the database lookup and the fallback
     * MapObject in onItemClick.
     */
    private int currentMapId = -1;
    private ProgressBar pbEmpty;
    private TextView tvEmpty;

    private static final String EXTRA_IS_BEST_MATCH = "extra_is_best_match";

    public InGuideSearchResultListFragment() {
        Logger.i("InGuideSearchResultListFragment()");
    }

    public static final InGuideSearchResultListFragment newInstance(boolean isBestMatch) {
        Logger.i("InGuideSearchResultListFragment().newInstance() " + isBestMatch);
        InGuideSearchResultListFragment f = new InGuideSearchResultListFragment();
        Bundle b = new Bundle();
        b.putBoolean(EXTRA_IS_BEST_MATCH, isBestMatch);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance, which is what sets the argument bundle read here.
        isBestMatch = getArguments().getBoolean(EXTRA_IS_BEST_MATCH);
        Logger.i("InGuideSearchResultListFragment.onCreate", "isBestMatch: " + isBestMatch);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_inguide_search_list, container, false);

        listView = (ListView) v.findViewById(R.id.list);
        rlEmpty = (RelativeLayout) v.findViewById(R.id.empty);
        pbEmpty = (ProgressBar) v.findViewById(R.id.pbEmpty);
        tvEmpty = (TextView) v.findViewById(R.id.tvEmpty);

        // The empty view starts as a spinner and switches to the message only when setNewPoiData
        // receives no rows.
        showLoading();

        listView.setEmptyView(rlEmpty);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        int padding = Utils.dpToPx(16, getActivity());
        int paddingBottom = Utils.dpToPx(80, getActivity());
        // Sides get 16 dp, and the bottom gets 80 dp plus the bottom inset from the tint manager's
        // config, both converted to pixels for this screen.
        listView.setPadding(padding, 0, padding, getTintManager().getConfig().getPixelInsetBottom() + paddingBottom);

        // Only the first view fills the list from the parent; a recreated view keeps items that
        // setPoiData already delivered.
        if (items.size() == 0) {
            items = isBestMatch ?  getInGuideSearchResultFragment().getPoisBestMatch() : getInGuideSearchResultFragment().getPoisNearby();
        }

        Logger.i("InGuideSearchResultListFragment.onCreateView items: " + items.size());
        mAdapter = new InGuideSearchResultListAdapter(getActivity(), items);
        listView.setAdapter(mAdapter);

        return v;
    }

    protected void showLoading() {
        // Before onCreateView has run, the views are null and the call does nothing.
        if (tvEmpty != null) {
            pbEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        }
    }

    private void showEmptyResult() {
        if (tvEmpty != null) {
            pbEmpty.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
        }
    }

    
    /**
     * Same query appends pois and re-arms paging only on a full page; a different query replaces
     * the list and always re-arms. The query and map id are stored afterwards, so the comparison
     * uses the previous call's query.
     */
    public void setPoiData(List<SortedPoi> pois, String query, int currentMapId) {
        Logger.i("InGuideSearchResultListFragment.setPoiData", "isBestMatch: " + isBestMatch + " query: " + query);

        if (lastQuery.equals(query)) {
            addPoiData(pois);
            // A page of exactly 50 suggests more may exist; a shorter page leaves the gate closed,
            // so scrolling stops requesting further pages.
            if (pois.size() == 50) { //max result
                shouldTryToGetMoreResults = true;
            }

        } else {
            //new query, old data can be removed.
            setNewPoiData(pois);
            shouldTryToGetMoreResults = true;
        }

        this.currentMapId = currentMapId;
        lastQuery = query;

    }

    private void setNewPoiData(List<SortedPoi> pois) {
        // The new query's result replaces the old items; an empty or null one also switches the
        // empty view from loading to the message.
        items = pois != null ? pois : new ArrayList<SortedPoi>();
        Logger.i("InGuideSearchResultListFragment.setNewPoiData", "mAdapter is null: " + (mAdapter == null));
        if (mAdapter != null) {
            mAdapter.setData(items);
        }
        if (items.size() == 0) {
            showEmptyResult();
        }
    }

    private void addPoiData(List<SortedPoi> pois) {
        // Appends in place, so whichever list items refers to, including one obtained from the
        // parent fragment, grows as well.
        items.addAll(pois);
        Logger.i("InGuideSearchResultListFragment.addPoiData", "mAdapter is null: " + (mAdapter == null));
        if (mAdapter != null) {
            mAdapter.addData(items);
        }
    }

    private InGuideSearchActivity getInGuideSearchActivity() {
        return (InGuideSearchActivity) getActivity();
    }

    private InGuideSearchResultFragment getInGuideSearchResultFragment() {
        return ((InGuideSearchActivity) getActivity()).getInGuideSearchResultFragment();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getActivity() can be null while the fragment is detached, so the keyboard is closed only
        // while attached.
        if (getInGuideSearchActivity() != null) {
            getInGuideSearchActivity().closeKeyboard();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (view == listView) {

            // Makes the check and the clearing of the gate one step for calls synchronized on this
            // fragment.
            synchronized (this) {
                if(shouldTryToGetMoreResults) {
                    // Example: with 50 rows, 8 visible starting at row 38, 38 + 8 = 46 reaches 45,
                    // so a request fires.
                    int loadMoreAt = totalItemCount - 5;
                    if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= loadMoreAt) {
                        MapProvider.getInstance();
                        // On maps that isNewMap rejects, the gate stays set and the check repeats
                        // on every scroll callback.
                        if (MapProvider.isNewMap(getInGuideSearchActivity().getMapId())) {
                            getInGuideSearchResultFragment().loadMoreData(isBestMatch);
                            // Cleared so further scroll callbacks do not send duplicate requests
                            // before setPoiData re-arms the gate.
                            shouldTryToGetMoreResults = false;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {
        // Stores the activity's current query before the detail screen is opened.
        PreferenceHelper.setMostRecentInGuideSearchQuery(getActivity(), getInGuideSearchActivity().getCurrentSearchQuery());

        SortedPoi poi = mAdapter.getItem(position);

        if (poi.poi == null) {
            Logger.e("OnPoiClickListener.onItemClick", "poi.poi was null");
        } else {

            // Prefers the stored MapObject for this map and POI id; if none exists, one is built
            // from the result's poi and address.
            MapObject mo = HubDb.queryMapObjectByPoiId(getActivity().getContentResolver(), currentMapId, poi.poi.getId());
            if (mo == null) {
                mo = new MapObject(currentMapId, poi.poi, poi.address, null, false);
            }

            Intent intent = new Intent(getActivity(), PoiDetailActivity.class);
            // The map id extra comes from the POI itself, while the lookup above uses currentMapId
            // from the last setPoiData.
            intent.putExtra("EXTRA_CURRENT_MAP_ID", poi.poi.getMapId());
            intent.putExtra("EXTRA_MAP_OBJECT", mo);
            // Started from the activity, not the fragment, so the result goes to the activity.
            getInGuideSearchActivity().startActivityForResult(intent, InGuideSearchActivity.REQUEST_CODE_POI_DETAIL);

        }
    }

}
