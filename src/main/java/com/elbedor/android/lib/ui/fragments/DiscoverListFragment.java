/*
 * Shows a list of hub messages: either the visible Discover stream or, in bookmarks mode, only
 * liked messages. In stream mode it also builds a horizontal row of up to ten destination tags,
 * plus an optional upsell tile. Tags come first from the map under the visible bounds, then the
 * recent location, then the user's selected destinations, then all destinations. A content
 * observer is registered in onStart and removed in onStop; in stream mode it rebuilds the message
 * list whenever the message tables change. Each list build marks unseen messages as seen and may
 * ask the hub once for first messages.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.requests.ScheduleFirstMessagesRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;
import com.elbedor.android.lib.ui.activities.TagSelectionStoryActivity;
import com.elbedor.android.lib.ui.adapters.DiscoverAdapter;
import com.elbedor.android.lib.ui.adapters.DiscoverDestinationAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverMessagesFragment;
import com.elbedor.android.lib.ui.views.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class DiscoverListFragment
        extends DiscoverMessagesFragment
        implements Toolbar.OnMenuItemClickListener,
        View.OnClickListener,
        DiscoverAdapter.OnDiscoverClickListener,
        DiscoverDestinationAdapter.OnDiscoverDestinationClickListener {
    /**
     * Argument keys read back in onCreate; both are written only by getArguments.
     */
    private static final String EXTRA_BOOKMARKS_MODE = "EXTRA_BOOKMARKS_MODE";
    private static final String EXTRA_VISIBLE_MAP_BOUNDS = "EXTRA_VISIBLE_MAP_BOUNDS";

    /**
     * Values of the first-messages state kept in PreferenceHelper. NO allows a request, TRY blocks
     * further requests while one is pending, and GET means the request succeeded.
     */
    private static final int FIRST_MESSAGE_NO = 0;
    private static final int FIRST_MESSAGE_TRY = 1;
    private static final int FIRST_MESSAGE_GET = 2;

    /**
     * The only factory shown that sets arguments, which onCreate dereferences without a null
     * check.
     */
    public static DiscoverListFragment newInstance(boolean bookmarksMode, BoundingBox visibleMapBounds) {
        DiscoverListFragment fragment = new DiscoverListFragment();
        fragment.setArguments(getArguments(bookmarksMode, visibleMapBounds));
        return fragment;
    }

    /**
     * Bounds are stored only when non-null, so getParcelable in onCreate yields null for a missing
     * map area.
     */
    public static Bundle getArguments(boolean bookmarksMode, BoundingBox visibleMapBounds) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_BOOKMARKS_MODE, bookmarksMode);
        if (visibleMapBounds != null) {
            bundle.putParcelable(EXTRA_VISIBLE_MAP_BOUNDS, visibleMapBounds);
        }
        return bundle;
    }

    private boolean bookmarksMode;
    private BoundingBox visibleMapBounds;
    /**
     * Null means every destination tag is enabled; in the guide app it holds just the guide's
     * destination tag id, and other tags are treated as upsell targets.
     */
    private Collection<Long> enabledTagIDs;
    private DiscoverDestinationAdapter discoverDestinationAdapter;
    /**
     * Built in onCreateView and registered or unregistered around onStart and onStop.
     */
    private ContentObserver messagesContentObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        this.bookmarksMode = args.getBoolean(EXTRA_BOOKMARKS_MODE, false);
        this.visibleMapBounds = args.getParcelable(EXTRA_VISIBLE_MAP_BOUNDS);

        TrackingManager.getInstance().tagEvent(bookmarksMode ? "Discover_bookmarks_screen_opened" : "Discover_screen_opened");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();

        if (activity == null) {
            // Returning null leaves the fragment without a view, and discoverAdapter stays unset.
            return null;
        }

        // The placement id differs by mode. The message list starts empty and is filled in
        // onStart.
        discoverAdapter = new DiscoverAdapter(
                activity,
                bookmarksMode ? ElbedorBuildConfig.getFacebookNativeDiscoverPlacementIdBookmarks() : ElbedorBuildConfig.getFacebookNativeDiscoverPlacementIdStream(),
                new ArrayList<HubMessage>(),
                initTagList(activity),
                false,
                false,
                this);

        ViewGroup view = (ViewGroup)inflater.inflate(bookmarksMode ? R.layout.fragment_discover_bookmarks_list : R.layout.fragment_discover_list, container, false);
        RecyclerView rvDiscoverMessageList = (RecyclerView)view.findViewById(R.id.rv_discover_message_list);

        rvDiscoverMessageList.setLayoutManager(new LinearLayoutManager(activity));
        rvDiscoverMessageList.setAdapter(discoverAdapter);

        if (!bookmarksMode) {
            enabledTagIDs = ElbedorBuildConfig.isGuideApp() ? Arrays.asList(ElbedorBuildConfig.getGuideDestinationTagId()) : null;

            Logger.w("*** " + enabledTagIDs);

            Button btnDestinations = (Button)view.findViewById(R.id.btn_destinations);
            Button btnInterests = (Button)view.findViewById(R.id.btn_interests);

            btnDestinations.setOnClickListener(this);
            // INVISIBLE rather than GONE keeps the button's layout space when it is hidden in the
            // guide app.
            btnDestinations.setVisibility(enabledTagIDs == null ? View.VISIBLE : View.INVISIBLE);

            btnInterests.setOnClickListener(this);

            RecyclerView rvDestinationList = (RecyclerView)view.findViewById(R.id.rv_discover_destinations_list);

            rvDestinationList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

            // Tags are appended in priority order, and each source skips tags already present or
            // not enabled. Example: if the visible map and the current location resolve to the
            // same tag, it appears once, in the first slot.
            List<HubTag> tagIDs = new ArrayList<>(10);
            final int MAX_ITEM_COUNT = 10;

            ContentResolver contentResolver = activity.getContentResolver();
            LocationEngine locationEngine = LocationEngine.getInstance(activity);
            // 15 * 60 * 1000 is 900,000 ms, so only a location from roughly the last fifteen
            // minutes is used.
            Location mostRecentLocation = locationEngine != null ? locationEngine.getRecentLocation(15 * 60 * 1000) : null;
            AvailableMap mapFromBounds = visibleMapBounds != null ? MapManager.getInstance().getAvailableMapClosestTo(null, visibleMapBounds) : null;
            HubTag tag;

            if (mapFromBounds != null) {
                tag = HubTag.queryDestinationTagByMapId(contentResolver, mapFromBounds.getMapId());

                if (tag != null && !tagIDs.contains(tag) && (enabledTagIDs == null || enabledTagIDs.contains(tag.getId()))) {
                    tagIDs.add(tag);
                }
            }

            if (mostRecentLocation != null) {
                GeoPoint point = new GeoPoint(mostRecentLocation);
                // A zero-size box around the single point reuses the same closest-map lookup that
                // is done for the visible bounds.
                BoundingBox bbox = new BoundingBox(point, point);
                AvailableMap mapFromLocation = MapManager.getInstance().getAvailableMapClosestTo(null, bbox);

                if (mapFromLocation != null) {
                    tag = HubTag.queryDestinationTagByMapId(contentResolver, mapFromLocation.getMapId());

                    if (tag != null && !tagIDs.contains(tag) && (enabledTagIDs == null || enabledTagIDs.contains(tag.getId()))) {
                        tagIDs.add(tag);
                    }
                }
            }

            // Selected destinations come newest-selected first, with ties ordered by localized
            // name.
            Collection<HubTag> tags = HubTag.querySelected(contentResolver, HubTag.TagType.Destination, "usertags.createDate DESC, " + HubContract.Tags.getLocalizedNameClause() + " ASC");

            for (HubTag hubTag : tags) {
                // The cap is checked before adding, so the list stops at exactly MAX_ITEM_COUNT
                // here.
                if (tagIDs.size() >= MAX_ITEM_COUNT) {
                    break;
                }

                if (!tagIDs.contains(hubTag) && (enabledTagIDs == null || enabledTagIDs.contains(hubTag.getId()))) {
                    tagIDs.add(hubTag);
                }
            }

            if (tagIDs.size() < MAX_ITEM_COUNT) {
                // Falls back to all destination tags in id order when the selected ones do not
                // fill the row.
                tags = HubTag.query(contentResolver, HubTag.TagType.Destination, "usertags._id ASC");

                for (HubTag hubTag : tags) {
                    if (tagIDs.size() >= MAX_ITEM_COUNT) {
                        break;
                    }

                    if (!tagIDs.contains(hubTag) && (enabledTagIDs == null || enabledTagIDs.contains(hubTag.getId()))) {
                        tagIDs.add(hubTag);
                    }
                }

                // Only in the guide app, the same tags are walked again without the enabled
                // filter, padding the row with disabled tags. Example: with one enabled tag and
                // thirty destinations, the row holds that tag plus nine disabled ones.
                if (tagIDs.size() < MAX_ITEM_COUNT && enabledTagIDs != null) {
                    for (HubTag hubTag : tags) {
                        if (tagIDs.size() >= MAX_ITEM_COUNT) {
                            break;
                        }

                        if (!tagIDs.contains(hubTag)) {
                            tagIDs.add(hubTag);
                        }
                    }
                }
            }

            if (ElbedorBuildConfig.isGuideApp() && ElbedorBuildConfig.getGuideUpsellApplicationId() != null) {
                // A null entry marks the upsell tile and is added after the cap, so the row can
                // hold eleven items; onDestinationItemClick treats a null tag as upsell.
                tagIDs.add(null);
            }

            discoverDestinationAdapter = new DiscoverDestinationAdapter(
                    tagIDs,
                    enabledTagIDs,
                    R.layout.item_discover_destination_horizontal,
                    this);

            rvDestinationList.addItemDecoration(new DividerItemDecoration(DeviceHelper.dpToPx(10), 0, 0, 0));
            rvDestinationList.setAdapter(discoverDestinationAdapter);
        }

        // The Handler is created on the thread running onCreateView, and onChange is posted to it.
        // Each change rebuilds the whole list rather than patching it.
        messagesContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                synchronized (DiscoverListFragment.this) {
                    if (discoverAdapter != null) {
                        discoverAdapter.setMessages(initDiscoverList());
                        discoverAdapter.notifyDataSetChanged();
                    }
                }

            }
        };

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // subscribing to message content changes

        Activity activity = getActivity();

        if (activity != null) {
            ContentResolver contentResolver = activity.getContentResolver();

            if (!bookmarksMode) {
                // Observed only in stream mode, with descendant URIs included. The bookmarks list
                // refreshes only on onStart.
                contentResolver.registerContentObserver(HubContract.Messages.getContentUri(), true, messagesContentObserver);
                contentResolver.registerContentObserver(HubContract.UserMessages.getContentUri(), true, messagesContentObserver);
            }

            // Reloaded on every start. This also marks newly shown messages as seen and may
            // trigger the first-messages request.
            discoverAdapter.setMessages(initDiscoverList());
            discoverAdapter.notifyDataSetChanged();
        }

        if (toolbar != null) {
            toolbar.setTitle(bookmarksMode ? R.string.bookmarks : R.string.discover_title);

            Menu inflatedMenu = toolbar.getMenu();

            if (inflatedMenu != null) {
                // Clearing before inflating keeps repeated onStart calls from stacking duplicate
                // menu items; bookmarks mode ends up with no menu.
                inflatedMenu.clear();
            }

            if (!bookmarksMode) {
                toolbar.inflateMenu(R.menu.discover_list_menu);
            }

            toolbar.setOnMenuItemClickListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Context context = getContext();

        if (context != null) {
            // Paired with the registration in onStart so the observer does not outlive the visible
            // fragment.
            context.getContentResolver().unregisterContentObserver(messagesContentObserver);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final FragmentActivity activity = getActivity();

        // Opens a new instance of this fragment in bookmarks mode, carrying the same map bounds.
        if (item.getItemId() == R.id.menu_bookmarks && activity instanceof DiscoverActivity) {
            ((DiscoverActivity)activity).showNavigationFragment(newInstance(true, visibleMapBounds));

            return true;
        }

        // Other items go to the standard options handling.
        return super.onOptionsItemSelected(item);
    }

    private void fetchFirstMessages(final Context context) {
        Logger.v("fetchFirstMessages", "first message fetching state: " + PreferenceHelper.getInstance(context).getFirstMessagesState());

        // Only the NO state fires a request. TRY and GET both make this a no-op, so repeated list
        // loads send at most one request at a time.
        if (PreferenceHelper.getInstance(context).getFirstMessagesState() == FIRST_MESSAGE_NO) {
            PreferenceHelper.getInstance(context).setFirstMessagesState(FIRST_MESSAGE_TRY);

            Logger.v("fetchFirstMessages", "request fired: " + PreferenceHelper.getInstance(context).getFirstMessagesState());

            ElbedorHub.getInstance(context).query(new ScheduleFirstMessagesRequest(new Response.Listener<EmptyHubResponse>() {
                @Override
                public void onResponse(EmptyHubResponse response) {
                    Logger.v("fetchFirstMessages", "response");

                    // A sync is requested after scheduling so the new messages are pulled; in
                    // stream mode the observer then rebuilds the list.
                    ElbedorHub.getInstance(context).requestSync("fetch_first_messages");

                    PreferenceHelper.getInstance(context).setFirstMessagesState(FIRST_MESSAGE_GET);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Resetting to NO lets the next list build with at most one message try again.
                    PreferenceHelper.getInstance(context).setFirstMessagesState(FIRST_MESSAGE_NO);

                    Logger.v("fetchFirstMessages", error.toString());
                }
            }));
        }
    }

    private List<HubMessage> initDiscoverList() {
        Context context = getContext();

        if (context == null) {
            // Returns an empty list when detached, so callers can still set and notify the
            // adapter.
            return new ArrayList<>();
        }

        ContentResolver contentResolver = context.getContentResolver();

        List<HubMessage> list = new ArrayList<>(
                bookmarksMode ? HubMessage.queryLiked(contentResolver) : HubMessage.queryVisible(contentResolver)
        );

        Logger.v("fetchFirstMessages", "Discover message number: " + list.size());

        // A list of zero or one message counts as not yet populated and triggers the
        // first-messages request.
        if (list.size() <= 1) {
            fetchFirstMessages(context);
        }

        // One timestamp is shared by every message marked in this pass.
        final long nowTime = System.currentTimeMillis();

        for (HubMessage message : list) {
            // Only unseen messages are written and tracked. When a write causes an observer
            // reload, those messages are already seen, so the writes are not repeated.
            if (!message.isSeen()) {
                message.setSeenOn(new Date(nowTime));
                message.persist(contentResolver);

                String trigger = message.getTrigger();

                // A missing trigger is reported as "unspecified_trigger" so the event always
                // carries that field.
                TrackingManager.getInstance().tagEvent("Discover_message_received", "destination_tag", message.getFirstDestinationTagId(context.getContentResolver()), "delivery_trigger", trigger == null ? "unspecified_trigger" : trigger, "message_id", message.getId(), "message_name", message.getTitle_en(), "message_type", message.getType());
            }
        }

        return list;
    }

    @Override
    public void onItemClick(int position) {
        // The position comes from discoverAdapter. The last argument labels the screen the action
        // came from.
        openMessage(
                position,
                true,
                bookmarksMode ? "bookmarks_screen" : "recommended_screen"
        );
    }

    @Override
    public void onBookmarkClick(int position) {
        // Passes null as the second argument and the same screen label used for opening.
        bookmarkMessage(
                position,
                null,
                bookmarksMode ? "bookmarks_screen" : "recommended_screen"
        );
    }

    @Override
    public void onDeleteClick(int position) {
        deleteMessage(position);
    }

    @Override
    public void onClick(View view) {
        final FragmentActivity activity = getActivity();

        // The interests screen is a separate activity; the destinations list replaces this
        // fragment through DiscoverActivity.
        if (view.getId() == R.id.btn_interests && activity != null) {
            Intent intent = new Intent(activity, TagSelectionStoryActivity.class);

            intent.putExtra("CAME_FROM", "opened_manually");

            startActivity(intent);
        } else if (view.getId() == R.id.btn_destinations && activity instanceof DiscoverActivity) {
            ((DiscoverActivity)activity).showNavigationFragment(new DiscoverDestinationsListFragment());
        }
    }

    @Override
    public void onDestinationItemClick(int position) {
        final FragmentActivity activity = getActivity();
        HubTag tag = discoverDestinationAdapter.getTag(position);
        Long tagId = tag == null ? null : tag.getId();

        // Tags not in the enabled set, including the null upsell tile, open the upsell dialog. A
        // null tag gets the "Discover_destination_upsell" source, while a real tag gets
        // "Discover_destination". When enabledTagIDs is null every real tag goes to the else
        // branch.
        if (enabledTagIDs != null && !enabledTagIDs.contains(tagId)) {
            FrameworkHelper.startGuideToCmtgUpsellDialog(activity, tagId == null ? "Discover_destination_upsell" : "Discover_destination");

            if (tagId != null) {
                // Positions are reported 1-based, so the first tile logs list_position 1. Only
                // real tags are tracked.
                TrackingManager.getInstance().tagEvent("Discover_destination_tapped", "destination_tag", tagId, "list_position", position + 1, "destination_tag_enabled", "NO");
            }
        } else if (activity instanceof DiscoverActivity && tagId != null) {
            ((DiscoverActivity)activity).showNavigationFragment(DiscoverDestinationListFragment.newInstance(tagId));

            TrackingManager.getInstance().tagEvent("Discover_destination_tapped", "destination_tag", tagId, "list_position", position + 1, "destination_tag_enabled", "YES");
        }
    }

    @Override
    protected int getExpandedToolbarIconColor(Context context) {
        // Uses the secondary toolbar color from resources for the expanded toolbar icons.
        return ContextCompat.getColor(context, R.color.color_toolbar_secondary);
    }
}
