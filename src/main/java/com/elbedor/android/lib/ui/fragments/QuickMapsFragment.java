/*
 * Shows a bottom-sheet dialog that suggests up to two maps for the visible map area, either as
 * maps not yet downloaded or as maps already downloaded, plus a banner about free map downloads.
 * newInstance packs the map ids and bounding box into the fragment arguments. onCreateDialog
 * inflates the sheet, wires both adapters to one shared MapDownloadHelper, then reads the
 * arguments and calls updateMaps. From onStart to onStop a local broadcast receiver refreshes the
 * lists and the banner when maps or products change, and onResume refreshes the banner. updateMaps
 * splits the ids by download state, keeps two of each in id order, and preferSuggestions decides
 * which list is shown.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.maps.MapDownloadHelper;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.activities.IAPActivity;
import com.elbedor.android.lib.ui.layouts.AdapterLinearLayout;
import com.elbedor.android.lib.ui.views.MyMapListCell;
import com.elbedor.android.lib.ui.views.NearbyMapListCell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class QuickMapsFragment extends BottomSheetDialogFragment {

    private static final String EXTRA_MAPS = "extra_maps";
    private static final String EXTRA_VISIBLE_MAP_BOUNDS = "extra_visible_map_bounds";

    private LinearLayout llMapsProgress;
    private TextView tvNoAvailableMaps;
    private AdapterLinearLayout llAvailableMaps, llDownloadedMaps;
    private LinearLayout llMapPaywall;
    private TextView tvMapPaywall;


    private AvailableMapsAdapter availableMapsAdapter;
    private DownloadedMapsAdapter downloadedMapsAdapter;

    /**
     * Candidate map ids in the caller's order, which the shown lists keep; null when the argument
     * was not given.
     */
    private List<Integer> allAvailableMapIds;
    private BoundingBox boundingBox;

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;

    public QuickMapsFragment() {
    }

    /**
     * The ids are copied into an ArrayList because Bundle stores only ArrayList. A null list or
     * box is left out, so updateMaps later keeps only the progress indicator visible.
     */
    public static QuickMapsFragment newInstance(List<Integer> allAvailableMapIds, BoundingBox boundingBox) {
        QuickMapsFragment fragment = new QuickMapsFragment();
        Bundle args = new Bundle();
        if (allAvailableMapIds != null) {
            args.putIntegerArrayList(EXTRA_MAPS, new ArrayList<>(allAvailableMapIds));
        }
        if (boundingBox != null) {
            args.putParcelable(EXTRA_VISIBLE_MAP_BOUNDS, boundingBox);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns false as soon as any downloaded map has a transient status, so the downloaded list
     * is shown. Otherwise returns true when nothing is downloaded, or when suggestions exist and
     * no downloaded map covers at least 70% of the viewport. Example: coincidence ratios 0.4 and
     * 0.65 with one available map give a maximum of 0.65, below 0.7, so true.
     */
    private static boolean preferSuggestions(BoundingBox viewport, Collection<AvailableMap> availableMaps, Collection<DownloadedMap> downloadedMaps) {
        double maxCoincidence = 0;

        for (DownloadedMap map : downloadedMaps) {
            maxCoincidence = Math.max(maxCoincidence, map.getCoincidenceRatio(viewport));

            if (map.getStatus().isTransient()) {
                return false;
            }
        }

        return downloadedMaps.isEmpty() || (!availableMaps.isEmpty() && (maxCoincidence < 0.7));
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Context was null in onCreateDialog");
        }

        final View contentView = View.inflate(context, R.layout.fragment_quick_maps, null);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        dialog.setContentView(contentView);

        // The content view's parent is the sheet container; its CoordinatorLayout params carry the
        // behavior, so this cast depends on that container sitting in a CoordinatorLayout.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        // Dragging the sheet fully down hides it; dismissing then also removes the fragment
        // instead of leaving a hidden dialog.
        if (behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismiss();
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
        }

        // May be null; it is captured here for the purchase button and the adapters.
        final FragmentActivity activity = getActivity();

        llMapsProgress = contentView.findViewById(R.id.ll_maps_progress);

        tvNoAvailableMaps = contentView.findViewById(R.id.tv_no_available_maps);
        llAvailableMaps = contentView.findViewById(R.id.available_maps_list);
        llDownloadedMaps = contentView.findViewById(R.id.downloaded_maps_list);
        llMapPaywall = contentView.findViewById(R.id.ll_map_paywall);
        tvMapPaywall = contentView.findViewById(R.id.tv_map_paywall);
        Button btnIAP = contentView.findViewById(R.id.btn_iap);

        // Opens the purchase screen for the unlimited-map-downloads product, tagged with this
        // screen as the source.
        btnIAP.setOnClickListener(v -> {
            if (activity != null) {
                activity.startActivity(IAPActivity.getIntentForProduct(activity, AppFeatureManager.getInstance().getProductForUnlimitedMapDownloads(),
                        "map_download_paywall_from_quick_maps_suggestion", null));
            }
        });

        // One helper is shared by both adapters and uses the dialog's decor view; the window
        // exists once super.onCreateDialog has built the dialog.
        MapDownloadHelper mapDownloadHelper = new MapDownloadHelper(requireActivity(),
                "quick_maps_suggestion", Objects.requireNonNull(dialog.getWindow()).getDecorView(), null);
        availableMapsAdapter = new AvailableMapsAdapter(activity, mapDownloadHelper);
        downloadedMapsAdapter = new DownloadedMapsAdapter(activity, mapDownloadHelper);
        llAvailableMaps.setAdapter(availableMapsAdapter);
        llDownloadedMaps.setAdapter(downloadedMapsAdapter);

        // Arguments are read only here. Without them updateMaps is not called and the views keep
        // their layout defaults.
        Bundle args = getArguments();
        if (args != null) {
            allAvailableMapIds = args.getIntegerArrayList(EXTRA_MAPS);
            boundingBox = args.getParcelable(EXTRA_VISIBLE_MAP_BOUNDS);
            updateMaps();
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new receiver is registered on every start and removed in onStop, so refreshes happen
        // only while the fragment is started. A map change runs both refreshes; a product change
        // refreshes only the banner.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null) {
                        switch (action) {
                            case "downloadedMapChanged":
                                updateMaps();
                                // falls through: a map change also refreshes the paywall
                            case "ELBEDOR_PRODUCT_CHANGED":
                                updateMapPaywall();
                                break;
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("downloadedMapChanged");
        intentFilter.addAction("ELBEDOR_PRODUCT_CHANGED");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; localBroadcastManager is set in onCreateDialog,
        // which runs before onStart.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the banner each time the fragment resumes, for example on return from the
        // purchase screen it opens.
        updateMapPaywall();
    }

    /**
     * Without a bounding box or id list only the progress indicator is shown. Otherwise exactly
     * one of the empty text, the suggestion list or the downloaded list is shown.
     */
    private void updateMaps() {
        if ((boundingBox == null) || (allAvailableMapIds == null)) {
            tvNoAvailableMaps.setVisibility(View.GONE);
            llAvailableMaps.setVisibility(View.GONE);
            llDownloadedMaps.setVisibility(View.GONE);
            llMapsProgress.setVisibility(View.VISIBLE);
        } else {
            MapManager mapManager = MapManager.getInstance();
            Collection<AvailableMap> availableMaps = mapManager.getAvailableMaps(allAvailableMapIds);
            Collection<DownloadedMap> downloadedMaps = mapManager.getUIDisplayableDownloadedMaps();
            // The ids of all downloaded maps, for membership tests below.
            HashSet<Integer> downloadedMapIds = new HashSet<>();
            // Both lists keep the order of allAvailableMapIds. Example: ids [5, 8, 3, 9] with map
            // 8 downloaded give availableOnly [5, 3, 9] and availableAndDownloaded [8].
            ArrayList<Integer> availableOnly = new ArrayList<>();
            ArrayList<Integer> availableAndDownloaded = new ArrayList<>();

            for (DownloadedMap downloadedMap : downloadedMaps) {
                downloadedMapIds.add(downloadedMap.getMapId());
            }

            for (Integer mapId : allAvailableMapIds) {
                if (downloadedMapIds.contains(mapId)) {
                    availableAndDownloaded.add(mapId);
                } else {
                    availableOnly.add(mapId);
                }
            }

            // Keeps at most the first two of each, so [5, 3, 9] becomes [5, 3]; subList is only a
            // view, hence the copy.
            availableOnly = new ArrayList<>(availableOnly.subList(0, Math.min(2, availableOnly.size())));
            availableAndDownloaded = new ArrayList<>(availableAndDownloaded.subList(0, Math.min(2, availableAndDownloaded.size())));

            // Pre-filled with nulls so each map can be set at its id's position whatever order the
            // manager returns. Example: maps 3 then 5 land at indexes 1 then 0, giving [map 5, map
            // 3].
            ArrayList<AvailableMap> sortedAvailableMaps = new ArrayList<>(Collections.nCopies(availableOnly.size(), null));
            ArrayList<DownloadedMap> sortedDownloadedMaps = new ArrayList<>(Collections.nCopies(availableAndDownloaded.size(), null));

            for (AvailableMap availableMap : availableMaps) {
                // Maps whose id is not among the kept ids get -1 and are skipped.
                int index = availableOnly.indexOf(availableMap.getMapId());
                if (index >= 0) {
                    sortedAvailableMaps.set(index, availableMap);
                }
            }

            for (DownloadedMap downloadedMap : downloadedMaps) {
                int index = availableAndDownloaded.indexOf(downloadedMap.getMapId());
                if (index >= 0) {
                    sortedDownloadedMaps.set(index, downloadedMap);
                }

            }

            llMapsProgress.setVisibility(View.GONE);

            // List sizes come from the id lists, so both are empty only when allAvailableMapIds is
            // empty.
            if (sortedAvailableMaps.isEmpty() && sortedDownloadedMaps.isEmpty()) {
                tvNoAvailableMaps.setVisibility(View.VISIBLE);
                llAvailableMaps.setVisibility(View.GONE);
                llDownloadedMaps.setVisibility(View.GONE);
            } else {
                tvNoAvailableMaps.setVisibility(View.GONE);

                if (preferSuggestions(boundingBox, sortedAvailableMaps, sortedDownloadedMaps)) {
                    availableMapsAdapter.update(sortedAvailableMaps);
                    llAvailableMaps.setVisibility(View.VISIBLE);
                    llDownloadedMaps.setVisibility(View.GONE);
                } else {
                    downloadedMapsAdapter.update(sortedDownloadedMaps);
                    llAvailableMaps.setVisibility(View.GONE);
                    llDownloadedMaps.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Hidden when unlimited downloads are owned, but the text is still set. With 0 free downloads
     * left the plain paywall title is shown; otherwise the plural text with the count, e.g. 2.
     */
    private void updateMapPaywall() {
        llMapPaywall.setVisibility(AppFeatureManager.getInstance().hasUnlimitedMapDownloads() ? View.GONE : View.VISIBLE);
        int remainingFreeMapDownloads = MapManager.getInstance().getRemainingFreeMapDownloads();
        if (remainingFreeMapDownloads == 0) {
            tvMapPaywall.setText(R.string.map_paywall_title);
        } else {
            tvMapPaywall.setText(getResources().getQuantityString(R.plurals.remaining_map_downloads, remainingFreeMapDownloads, remainingFreeMapDownloads));
        }
    }

    /**
     * Builds a NearbyMapListCell per suggestion, reusing convertView only when it is already that
     * cell type.
     */
    private static class AvailableMapsAdapter extends UpdatableArrayAdapter<AvailableMap> {
        private MapDownloadHelper mapDownloadHelper;

        AvailableMapsAdapter(@NonNull Context context, MapDownloadHelper mapDownloadHelper) {
            // Resource -1 is never inflated because getView builds every row itself.
            super(context, -1);
            this.mapDownloadHelper = mapDownloadHelper;
        }

        @Override
        public @NonNull
        View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            AvailableMap availableMap = getItem(position);

            if (availableMap == null) {
                throw new IllegalStateException("No AvailableMap at " + position + ", size " + getCount());
            }

            return convertView instanceof NearbyMapListCell ?
                    ((NearbyMapListCell) convertView).set(mapDownloadHelper, availableMap, availableMap.getCountryNameLocalized()) :
                    new NearbyMapListCell(getContext(), mapDownloadHelper, availableMap, availableMap.getCountryNameLocalized());
        }
    }

    private static class DownloadedMapsAdapter extends UpdatableArrayAdapter<DownloadedMap> {
        private MapDownloadHelper mapDownloadHelper;

        DownloadedMapsAdapter(@NonNull Context context, MapDownloadHelper mapDownloadHelper) {
            super(context, -1);
            this.mapDownloadHelper = mapDownloadHelper;
        }

        @Override
        public @NonNull
        View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            DownloadedMap downloadedMap = getItem(position);

            if (downloadedMap == null) {
                throw new IllegalStateException("No DownloadedMap at " + position + ", size " + getCount());
            }

            // The matching AvailableMap is looked up by id so the cell gets both the catalogue
            // entry and the downloaded state.
            AvailableMap availableMap = MapManager.getInstance().getAvailableMap(downloadedMap.getMapId());
            return convertView instanceof MyMapListCell ?
                    ((MyMapListCell) convertView).set(mapDownloadHelper, availableMap, downloadedMap) :
                    new MyMapListCell(getContext(), mapDownloadHelper, availableMap, downloadedMap);
        }
    }

    /**
     * ArrayAdapter whose update replaces the contents only when they differ, avoiding redundant
     * redraws.
     */
    private static abstract class UpdatableArrayAdapter<T> extends ArrayAdapter<T> {
        UpdatableArrayAdapter(@NonNull Context context, int resource) {
            super(context, resource);
        }

        /**
         * Compares sizes first, then each position with equals, where two nulls count as equal.
         * Example: same two items in the same order leaves the adapter untouched. Otherwise it
         * clears with notifications off, so that only addAll sends the one change notification.
         */
        public void update(List<? extends T> updated) {
            int count = getCount();

            boolean needsUpdate = updated.size() != count;
            for (int i = 0; i < count && !needsUpdate; ++i) {
                T newItem = updated.get(i);
                T oldItem = getItem(i);
                needsUpdate = (newItem == null) ? (oldItem != null) : !newItem.equals(oldItem);
            }

            if (needsUpdate) {
                setNotifyOnChange(false);
                clear();
                setNotifyOnChange(true);
                addAll(updated);
            }
        }
    }
}
