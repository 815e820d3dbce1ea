/*
 * Binds one downloaded map into a drawer row. set fills the title, subtitle, progress bar, icon,
 * row tap and overflow menu from the map's status, and reports what the user does to the listener.
 * Every handler captures the status and maps passed to set, so the row has to be set again when
 * the status changes. set returns the cell, so it can be rebound in place. The available map may
 * be null, which limits the overflow menu to delete.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.maps.model.DownloadedMap.Status;

/**
 * A downloaded map in a list (the drawer's My maps): its name, and its country or the state of
 * its download with the progress. A tap opens it, or retries what failed; the overflow menu
 * offers delete, update and the articles; while it downloads, its icon cancels.
 */
public class MyMapListCell extends LinearLayout {

    /**
     * Receives every action a row offers; which one a tap fires depends on the status at the last
     * set call.
     */
    public interface MyMapListCellListener {
        void onMyMapClick(DownloadedMap map);

        void onMyMapDelete(DownloadedMap map);

        void onMyMapRetryDownload(DownloadedMap map);

        void onMyMapRetryMove(DownloadedMap map);

        void onMyMapMediaMissingClicked(DownloadedMap map);

        /**
         * Update gets the available map; here it is always called with forcing and allowMobile
         * both true.
         */
        void onMyMapUpdate(AvailableMap map, boolean forcing, boolean allowMobile);

        void onMyMapCancelDownload(DownloadedMap map);

        void onMyMapDownloadWiki(DownloadedMap map);
    }

    public MyMapListCell(Context context, MyMapListCellListener listener, AvailableMap availableMap, DownloadedMap downloadedMap) {
        super(context);
        // inflate adds the shared row layout under this cell, so findViewById finds its children.
        inflate(context, R.layout.view_drawer_map_list_cell, this);
        set(listener, availableMap, downloadedMap);
    }

    public MyMapListCell set(final MyMapListCellListener listener, final AvailableMap availableMap, final DownloadedMap map) {
        // Read once; the subtitle choice, every branch below and the click handlers all use this
        // snapshot. An installed map shows its country, and any other status shows the text from
        // getStatusText.
        final Status status = map.getStatus();
        ((TextView) findViewById(R.id.drawer_map_list_cell_tv_title)).setText(map.getNameLocalized());
        ((TextView) findViewById(R.id.drawer_map_list_cell_tv_subtitle)).setText(status == Status.INSTALLED
                ? map.getCountryNameLocalized() : getResources().getString(getStatusText(status)));

        ProgressBar progress = findViewById(R.id.drawer_map_list_cell_pg_download);
        // The bar shows for transient statuses. Only DOWNLOADING gets real progress; any other
        // transient status gets an indeterminate bar.
        progress.setVisibility(status.isTransient() ? VISIBLE : GONE);
        progress.setIndeterminate(status != Status.DOWNLOADING);
        // The progress is set even when the bar is hidden or indeterminate; it only shows while
        // DOWNLOADING.
        progress.setProgress(map.getProgress());

        ImageView icon = findViewById(R.id.drawer_map_list_cell_iv_icon);
        // Only STARTING and DOWNLOADING make the icon a cancel button. Otherwise its listener is
        // removed and it stops consuming clicks.
        boolean downloading = status == Status.STARTING || status == Status.DOWNLOADING;
        icon.setImageResource(downloading ? R.drawable.ic_drawer_cancel_download : R.drawable.ic_drawer_downloaded);
        icon.setOnClickListener(downloading ? v -> listener.onMyMapCancelDownload(map) : null);
        icon.setClickable(downloading);

        setOnClickListener(v -> {
            // Each error status leads to its own retry or help handler. Any other status,
            // including a transient one, opens the map.
            if (status == Status.ERROR) {
                listener.onMyMapRetryDownload(map);
            } else if (status == Status.MOVE_ERROR) {
                listener.onMyMapRetryMove(map);
            } else if (status == Status.MEDIA_MISSING) {
                listener.onMyMapMediaMissingClicked(map);
            } else {
                listener.onMyMapClick(map);
            }
        });

        View overflow = findViewById(R.id.drawer_map_list_cell_iv_overflow_menu_icon);
        // Hidden during transient statuses, so delete, update and articles are offered only when
        // nothing is in progress.
        overflow.setVisibility(status.isTransient() ? GONE : VISIBLE);
        overflow.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(getContext(), v);
            popup.getMenu().add(Menu.NONE, R.id.context_delete, Menu.NONE, R.string.delete);
            // Without an available map, delete is the only item offered.
            if (availableMap != null) {
                popup.getMenu().add(Menu.NONE, R.id.context_update, Menu.NONE, R.string.update);
                Integer articles = availableMap.getWikiArticleLocalized();
                // Articles are offered only when the available map reports a positive count and
                // the downloaded map does not already intend them. A null count counts as none.
                if (articles != null && articles > 0 && !map.isWikiIntended(false)) {
                    popup.getMenu().add(Menu.NONE, R.id.context_download_articles, Menu.NONE, R.string.download_articles);
                }
            }
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.context_delete) {
                    listener.onMyMapDelete(map);
                } else if (item.getItemId() == R.id.context_update) {
                    listener.onMyMapUpdate(availableMap, true, true);
                } else {
                    listener.onMyMapDownloadWiki(map);
                }
                return true;
            });
            popup.show();
        });
        return this;
    }

    /**
     * Maps a status to its subtitle string. MEDIA_MISSING reuses the media-missing dialog title.
     * Any status not listed, INSTALLED included, falls to the not-installed text, but set never
     * asks for INSTALLED.
     */
    private static int getStatusText(Status status) {
        switch (status) {
            case STARTING:
                return R.string.drawer_item_state_starting;
            case DOWNLOADING:
                return R.string.drawer_item_state_downloading;
            case INSTALLING:
                return R.string.drawer_item_state_installing;
            case MOVING:
                return R.string.drawer_item_state_moving;
            case MOVE_ERROR:
                return R.string.drawer_item_state_move_error;
            case MEDIA_MISSING:
                return R.string.media_missing_dialog_title;
            case ERROR:
                return R.string.drawer_item_state_error;
            default:
                return R.string.drawer_item_state_not_installed;
        }
    }
}
