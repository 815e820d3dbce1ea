/*
 * Shows, in a RecyclerView, the places for a list of unique ids passed in the arguments. Loading
 * is gated: loadData does nothing unless the fragment is showing, as tracked through
 * setMenuVisibility, and data has not been loaded yet. Places found through the content resolver
 * are used directly. If any are missing, the whole id list is requested from the hub, and the
 * returned places are persisted and merged before the list is rebuilt in argument order. A request
 * error shows the retry panel, whose button calls loadData again.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.hub.requests.PoiDataRequest;
import com.elbedor.android.lib.hub.responses.PoiDataResponse;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.adapters.WebStoryPoiAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.views.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class WebStoryPoisFragment extends ElbedorFragment{

    /**
     * Argument key shared by newInstance and loadData.
     */
    private static final String EXTRA_WEB_STORY_POI_UNIQUE_IDS = "EXTRA_WEB_STORY_POI_UNIQUE_IDS";
    private View mRootView;
    private ListView mPoiStoryList;
    private WebStoryPoiAdapter mWebStoryPoiAdapter;

    private View viewScrollable;

    Context mContext;
    private RecyclerView rvWebstories;
    /**
     * isShowing mirrors the last setMenuVisibility call. isDataLoaded becomes true only after a
     * successful hub response, which blocks repeat requests.
     */
    boolean isDataLoaded=false,isShowing=false;
    private RelativeLayout rlNoInternet;

    public static WebStoryPoisFragment newInstance(ArrayList<Long> uniqueIds) {

        WebStoryPoisFragment f = new WebStoryPoisFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_WEB_STORY_POI_UNIQUE_IDS,uniqueIds);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_webstory_pois,null);

        rvWebstories = (RecyclerView) mRootView.findViewById(R.id.rv_webstory_list);
        // 21 dp is converted to pixels for the divider decoration.
        rvWebstories.addItemDecoration(new DividerItemDecoration(0, 0, DeviceHelper.dpToPx(21), 0));
        rvWebstories.setLayoutManager(new LinearLayoutManager(mContext));

        rlNoInternet = (RelativeLayout) mRootView.findViewById(R.id.rl_no_internet);
        TextView tvRetry = (TextView) rlNoInternet.findViewById(R.id.tv_retry);
        tvRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loadData applies its usual gating, so a tap has no effect unless the fragment is
                // showing and data is not yet loaded.
                loadData();
            }
        });

        loadData();


        return mRootView;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.isShowing = menuVisible;
        if(mContext!=null && mRootView!=null)
            loadData();
    }

    private void loadData(){
        // Example: while the tab is offscreen, isShowing is false and nothing is fetched. When it
        // becomes current, setMenuVisibility(true) starts the load.
        if(!isShowing || isDataLoaded )
            return;
        if(mContext==null)
            return;

        ArrayList<Long> uniqueIds = (ArrayList<Long>)getArguments().getSerializable(EXTRA_WEB_STORY_POI_UNIQUE_IDS);
        fetchPoiData(uniqueIds);
    }

    private void fetchPoiData(final ArrayList<Long> ids) {

        final ContentResolver cr = mContext.getContentResolver();
        final HashMap<Long, Place> poiMap = new HashMap<Long, Place>();
        final ArrayList<Long> idsToRequest = new ArrayList<Long>();
        // Ids are split into local hits, stored in poiMap by unique id, and misses, collected in
        // idsToRequest.
        for (Long id : ids) {
            Place poi = PlaceFactory.queryByUniqueId(cr, id, null);
            if (poi != null) {
                poiMap.put(poi.getUniqueId(), poi);
            } else {
                idsToRequest.add(id);
            }
        }

        //processes the final list of POIs and refreshes the UI
        final Runnable processFinalPois = new Runnable() {
            @Override
            public void run() {

                final List<Place> pois = new ArrayList<Place>();

                // Walks the original ids so the list follows argument order. Ids with no place are
                // dropped, and a repeated id adds its place twice.
                for (Long id : ids) {
                    Place poi = poiMap.get(id);

                    if (poi != null) {
                        pois.add(poi);
                    }
                }

                mWebStoryPoiAdapter = new WebStoryPoiAdapter(mContext, pois);
                rvWebstories.setAdapter(mWebStoryPoiAdapter);

            }
        };

        // When every id was found locally, the list is built at once and no request is made.
        if (idsToRequest.isEmpty()) {
            //no need to do a HTTP request anymore
            processFinalPois.run();
        } else {
            Logger.d("Requesting " + idsToRequest.size() + " pois from the hub");

            // The request sends the full id list, not only the missing ids. Hub results overwrite
            // matching local entries in poiMap.
            ElbedorHub.getInstance().query(new PoiDataRequest(ids,
                    new Response.Listener<PoiDataResponse>() {

                        @Override
                        public void onResponse(PoiDataResponse poiDataResponse) {
                            // The flag is set before the activity check, so later visibility
                            // changes do not fetch again even if the activity was finishing and
                            // the UI was not updated.
                            isDataLoaded=true;
                            Activity activity = getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                mRootView.setBackgroundColor(getResources().getColor(R.color.color_discover_webstory_poi_background));
                                rlNoInternet.setVisibility(View.GONE);
                                if (poiDataResponse != null) {
                                    List<HubPlace> hubPois = poiDataResponse.getPois();

                                    // A null or empty place list leaves the adapter unset, so the
                                    // list stays as it was.
                                    if (hubPois != null && hubPois.size() > 0) {
                                        final Date now = new Date();

                                        for (HubPlace hubPoi : poiDataResponse.getPois()) {
                                            Place poi = PlaceFactory.createFromHubPlace(hubPoi, cr);
                                            if (poi != null) {
                                                // Every place in one response is persisted with the
                                                // same timestamp.
                                                poi.persist(cr, now);
                                                poiMap.put(poi.getUniqueId(), poi);
                                            }
                                        }

                                        processFinalPois.run();
                                    }
                                }


                            }
                        }

                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // The flag is cleared so that a retry or the next visibility change can
                    // request again.
                    isDataLoaded =false;
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        mRootView.setBackgroundColor(getResources().getColor(android.R.color.white));
                        rlNoInternet.setVisibility(View.VISIBLE);
                    }

                }
            }
            ));

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(mWebStoryPoiAdapter!=null) {
            // Runs when WebStoryFragment forwards an activity result to this tab, and reloads the
            // adapter's place data before redrawing.
            mWebStoryPoiAdapter.refreshPoiData();
            mWebStoryPoiAdapter.notifyDataSetChanged();
        }

    }
}
