package com.elbedor.android.lib.maps;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.activities.SettingsActivity;
import com.elbedor.android.lib.ui.views.MyMapListCell;
import com.elbedor.android.lib.ui.views.NearbyMapListCell;

/**
 * Helper which takes over "obvious" business layer functionality of user interface actions.
 */
public class MapDownloadHelper implements MyMapListCell.MyMapListCellListener, NearbyMapListCell.NearbyMapListCellListener {

    private final Activity activity;

    private final String mapDiscoverChannel;

    private final View mapDeletionSnackbarAnchor;

    private final MapInteractionListener listener;

    public MapDownloadHelper(Activity activity, String mapDiscoverChannel, View mapDeletionSnackbarAnchor, MapInteractionListener listener) {

        this.activity = activity;
        this.mapDiscoverChannel = mapDiscoverChannel;
        this.mapDeletionSnackbarAnchor = mapDeletionSnackbarAnchor;
        this.listener = listener;
    }

    @Override
    public void onMyMapClick(DownloadedMap downloadedMap) {

        if (listener != null) {
            listener.onMapClicked(downloadedMap);
        }
    }

    @Override
    public void onMyMapDelete(final DownloadedMap map) {
        // The status before deletion is captured here so the undo action can restore exactly it,
        // not a fixed status.
        final DownloadedMap.Status startStatus = map.getStatus();
        final MapManager mapManager = MapManager.getInstance();
        // Marking the map as waiting for deletion only hides it; the files are removed later in
        // onDismissed, which is what makes undo possible.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... _voids) {
                map.setStatus(DownloadedMap.Status.WAITING_FOR_DELETION);
                map.persist(activity.getContentResolver());
                map.sendChangeBroadcast(LocalBroadcastManager.getInstance(activity));
                return null;
            }
        }.executeOnExecutor(mapManager.getMapExecutorService());
        Snackbar
                .make(mapDeletionSnackbarAnchor, activity.getString(R.string.drawer_toast_undo_deleted, map.getNameLocalized()), Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, v -> {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... _voids) {
                            map.setStatus(startStatus);
                            map.persist(activity.getContentResolver());
                            map.sendChangeBroadcast(LocalBroadcastManager.getInstance(activity));
                            return null;
                        }
                    }.executeOnExecutor(mapManager.getMapExecutorService());
                })
                .setCallback(new Snackbar.Callback() {

                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Any dismissal other than pressing undo (timeout, swipe, replacement by
                        // another snackbar) commits the deletion. Undo runs on the same map
                        // executor as the marking task.
                        if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                            mapManager.deleteDownloadedMap(map);
                            if (listener != null) {
                                listener.onMapDeleted(map);
                            }
                        }
                    }

                })
                .show();
    }

    @Override
    public void onMyMapRetryDownload(final DownloadedMap map) {
        // Asked before every download start so progress notifications can be shown; the download
        // starts regardless of the answer.
        RuntimePermissionHelper.requestNotificationPermission(activity);
        // Retry forces the download and keeps the map's earlier wiki choice, falling back to the
        // user's preference; the channel suffix tells retries apart from other starts.
        MapManager.getInstance().startMapDownload(activity, map.getMapId(), true, map.isWikiIntended(PreferenceHelper.getInstance(activity).isDownloadWikiAlongWithMapEnabled()), mapDiscoverChannel + "_retry", (mapId, success, wikiSuccess) -> {
            if (listener != null) {
                listener.onMapDownloadRetried(map);
            }
        });
    }

    @Override
    public void onMyMapRetryMove(DownloadedMap map) {
        MapManager.getInstance().startMapMove(map);
    }

    @Override
    public void onMyMapMediaMissingClicked(DownloadedMap map) {

        new AlertDialog.Builder(activity)
                .setTitle(R.string.media_missing_dialog_title)
                .setMessage(R.string.media_missing_dialog_body)
                .setPositiveButton(R.string.go_to_settings, (dialog, which) -> activity.startActivity(SettingsActivity.getStorageSettingsIntent(activity)))
                .setNegativeButton(R.string.close, null)
                .create()
                .show();
    }

    @Override
    public void onMyMapUpdate(AvailableMap map, boolean forcing, boolean allowMobile) {
        RuntimePermissionHelper.requestNotificationPermission(activity);
        // Unlike retry, the caller decides whether to force; as on retry, the map keeps its earlier
        // wiki choice, falling back to the user's preference (downloads take any network).
        boolean wiki = PreferenceHelper.getInstance(activity).isDownloadWikiAlongWithMapEnabled();
        DownloadedMap downloadedMap = MapManager.getInstance().getDownloadedMap(map.getMapId());
        MapManager.getInstance().startMapDownload(activity, map.getMapId(), forcing, downloadedMap != null ? downloadedMap.isWikiIntended(wiki) : wiki, mapDiscoverChannel + "_update", (mapId, success, wikiSuccess) -> {
            if (listener != null) {
                listener.onMapUpdateStarted(map);
            }
        });
    }

    @Override
    public void onMyMapCancelDownload(DownloadedMap map) {

        // The listener is told right away, without waiting for the service to confirm the cancel.
        MapManager.getInstance().serviceCancelDownload(map.getMapId());
        if (listener != null) {
            listener.onDownloadCancelled(map);
        }
    }

    @Override
    public void onMyMapDownloadWiki(DownloadedMap map) {

        RuntimePermissionHelper.requestNotificationPermission(activity);
        // Not forced, but wiki content is requested for a map that is already downloaded.
        MapManager.getInstance().startMapDownload(activity, map.getMapId(), false, true, mapDiscoverChannel + "_wiki_download", (mapId, success, wikiSuccess) -> {
            if (listener != null) {
                listener.onWikiDownloadStarted(map);
            }
        });
    }

    @Override
    public void onNearbyMapClicked(AvailableMap localMap) {

        RuntimePermissionHelper.requestNotificationPermission(activity);
        // Uses the short overload, so forcing and wiki options are left to MapManager's defaults.
        MapManager.getInstance().startMapDownload(activity, localMap.getMapId(), mapDiscoverChannel + "_nearby", (mapId, success, wikiSuccess) -> {
            if (listener != null) {
                listener.onMapDownloadStarted(localMap);
            }
        });
    }

    /**
     * Only onMapClicked must be implemented; the other callbacks default to doing nothing. The
     * listener passed to the helper may be null, and every call checks for that.
     */
    public static abstract class MapInteractionListener {

        /**
         * A map was clicked, e.g. for opening within the map or seeing more information.
         * @param map The clicked map
         */
        public abstract void onMapClicked(DownloadedMap map);
        /**
         * A download was cancelled.
         * @param map the map which had its download stopped
         */
        public void onDownloadCancelled(DownloadedMap map) {}
        /**
         * A map was deleted, and the deletion wasn't undone (canceled within the snackbar).
         * @param map the map which was deleted
         */
        public void onMapDeleted(DownloadedMap map) {}
        /**
         * Download for map was retried.
         * @param map the map for which the download was retried
         */
        public void onMapDownloadRetried(DownloadedMap map) {}
        /**
         * Update for map was started.
         * @param map the map for which the update was started
         */
        public void onMapUpdateStarted(AvailableMap map) {}
        /**
         * Download for map was started from the nearby list.
         * @param map the map for which the download was started
         */
        public void onMapDownloadStarted(AvailableMap map) {}
        /**
         * WikiPoi download for map was started.
         * @param map the map for which the WikiPoi download was started
         */
        public void onWikiDownloadStarted(DownloadedMap map) {}

    }

}
