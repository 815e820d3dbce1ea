/*
 * Lists every locally stored destination tag, sorted by localized name ascending, in a vertical
 * RecyclerView, and opens DiscoverDestinationListFragment for the tapped tag. The toolbar provided
 * by the base type gets its title in onViewCreated, and each tap is tracked with the tag id and
 * position.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;
import com.elbedor.android.lib.ui.adapters.DiscoverDestinationAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverNavigationFragment;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The discover destinations screen.
 */
public class DiscoverDestinationsListFragment extends DiscoverNavigationFragment implements DiscoverDestinationAdapter.OnDiscoverDestinationClickListener {

    /**
     * Kept so a tapped position can be mapped back to its tag.
     */
    private DiscoverDestinationAdapter discoverDestinationAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        // The sort order is the localized-name clause followed by " ASC", so names sort A to Z in
        // the current language.
        Collection<HubTag> tags = HubTag.query(
                activity.getContentResolver(),
                HubTag.TagType.Destination,
                new StringBuilder(HubContract.Tags.getLocalizedNameClause())
                        .append(" ASC")
                        .toString());

        // inflate the layout
        final ViewGroup fragmentInstance = (ViewGroup) inflater.inflate(R.layout.fragment_discover_destinations_list, container, false);

        // recycler view
        RecyclerView recyclerView = fragmentInstance.findViewById(R.id.rv_discover_destinations_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The query result is copied into an ArrayList for the adapter.
        discoverDestinationAdapter = new DiscoverDestinationAdapter(new ArrayList<>(tags), null, R.layout.item_discover_destination_vertical, this);
        recyclerView.setAdapter(discoverDestinationAdapter);

        return fragmentInstance;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The base type's toolbar may be null, in which case no title is set.
        if (toolbar != null) {
            toolbar.setTitle(R.string.discover_destinations);
        }
    }

    @Override
    public void onDestinationItemClick(int position) {
        Activity activity = getActivity();
        // Only a DiscoverActivity can show the next screen; with any other host the tap does
        // nothing and is not tracked.
        if (activity instanceof DiscoverActivity) {
            HubTag tag = discoverDestinationAdapter.getTag(position);
            ((DiscoverActivity) activity).showNavigationFragment(DiscoverDestinationListFragment.newInstance(tag.getId()));

            // The tapped list position is tracked, one-based as in DiscoverListFragment.
            TrackingManager.getInstance().tagEvent("Discover_destination_tapped", "destination_tag", discoverDestinationAdapter.getTag(position).getId(), "list_position", position + 1);

        }
    }
}
