/*
 * A drawer row for one map the user already has. It shows the title and country, a status line
 * with a progress bar while the map downloads, installs, starts or fails, and an options icon that
 * opens a popup menu for delete, update and article download. setData follows the map's
 * replacement chain to choose the map whose sizes the menu offers, sets the mode, then calls
 * updateViewData. updateViewData takes the text from the original map, the sizes from the
 * replacement and the support status from the downloaded map. Taps and menu choices are forwarded
 * to the MyGuideActionInterface, and onClick reads mapSupportStatus, so updateViewData must have
 * run before the user interacts.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import androidx.appcompat.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.maps.AvailableMap;
import com.elbedor.android.lib.maps.DownloadedMap;
import com.elbedor.android.lib.maps.MapProvider;

public class DrawerMyGuideView extends RelativeLayout implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * These mode values go to setMode and setData. setData treats 1 to 4 as a busy range in which
     * options are hidden, so that check relies on DOWNLOADING through ERROR staying consecutive.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_DOWNLOADING = 1;
    public static final int MODE_UNZIPPING = 2;
    public static final int MODE_STARTING = 3;
    public static final int MODE_ERROR = 4;

    PopupMenu popupMenu;
    MenuItem miDelete, miUpdate, miDownloadWiki;

    private Context context;

    /**
     * Both sizes come from the replacement map, not from mapId. They are passed to
     * StringHelper.formatFileSize and compared against the byte threshold in onMenuItemClick.
     */
    private long mapSize;
    private long wikiSize;

    /**
     * This is the support status of the downloaded map. It is FULLY_SUPPORTED when there is none,
     * and it stays null until updateViewData succeeds.
     */
    private Const.MapSupportStatus mapSupportStatus;

    private LinearLayout llStatus;


    private ImageView ivOptions;
    private ImageView ivCancelDownload;
    private ProgressBar pbDownload;

    private TextView tvTitle;

    private TextView tvCountry;

    private TextView tvStatus;

    private int mapId;
    /**
     * This is the last available map in the replacement chain. It equals mapId when the map has no
     * replacement or is itself unavailable.
     */
    private int replacementMapId;

    private MyGuideActionInterface onGuideAction;

    /**
     * Every action ends up here. In this class onMyGuideRefreshed always receives includeAUML as
     * true, and downloadQuestion is true when the update would exceed 157286400 bytes (150 × 1024
     * × 1024).
     */
    public interface MyGuideActionInterface {
        public void onMyGuideClicked(int mapId);
        public void onMyGuideRemoved(int mapId);
        public void onMyGuideRefreshed(int mapId, int replacmentMapId, boolean includeAUML, boolean includeWiki, boolean downloadQuestion);
        public void onMyGuideDownloadArticles(int mapId, int replacmentMapId);
        public void onMyGuideDownloadCanceled(int mapId);
    }

    /**
     * Without a listener, every tap and menu choice is silently dropped.
     */
    public DrawerMyGuideView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public DrawerMyGuideView(Context context, MyGuideActionInterface onGuideAction) {
        super(context);
        this.context = context;
        this.onGuideAction = onGuideAction;
        init();
    }

    /**
     * The options icon, the cancel button and the whole row share this one listener, so onClick
     * tells them apart by view id.
     */
    private void init() {
        inflate(getContext(), R.layout.view_drawer_my_guide, this);

        tvTitle = (TextView) findViewById(R.id.drawer_tv_title);
        tvCountry = (TextView) findViewById(R.id.drawer_tv_country);
        ivOptions = (ImageView) findViewById(R.id.drawer_iv_options);

        pbDownload = (ProgressBar) findViewById(R.id.drawer_pb_download);
        ivCancelDownload = (ImageView) findViewById(R.id.drawer_iv_cancel_download);


        llStatus = (LinearLayout) findViewById(R.id.drawer_ll_status);
        tvStatus = (TextView) findViewById(R.id.drawer_tv_status);

        ivOptions.setOnClickListener(this);
        ivCancelDownload.setOnClickListener(this);
        setOnClickListener(this);

        setMode(MODE_NORMAL);
    }
    /**
     * Data is set by updateViewData()
     */
    public void setData(int mapId, int mode) {
        // Worked example: map 5 is replaced by 9, 9 is replaced by 12, and 12 is not available.
        // The loop stops at 9, so replacementMapId becomes 9. If map 5 itself cannot be found,
        // avMap stays null and replacementMapId stays 5.
        this.mapId = mapId;
        AvailableMap avMap = null;
        MapProvider mapProvider = MapProvider.getInstance();

        try {
            avMap = mapProvider.getAvailableMap(mapId);
        } catch (NotAvailableException e) {
            //map not available
        }

        //check if map is replaced by another one
        while (avMap != null && avMap.getReplacedBy() != 0){
            try {
                avMap = mapProvider.getAvailableMap(avMap.getReplacedBy());
            } catch (NotAvailableException e) {
                //replacement map is not available, keep the last available one
                break;
            }
        }


        replacementMapId = (avMap!=null)?avMap.getMapId():mapId;

        setMode(mode);
        updateViewData();
        // updateViewData may make the options icon visible again through
        // showOptionsIconIfOptionsAvailable, so busy modes have to hide it once more afterwards.
        if (mode >= MODE_DOWNLOADING && mode <= MODE_ERROR) ivOptions.setVisibility(View.GONE);
    }

    /**
     * Any value outside the five modes leaves the views untouched. Unzipping and starting show an
     * indeterminate bar; downloading shows a determinate bar reset to 0; error hides the bar.
     */
    public void setMode(int mode) {
        switch (mode) {
            case MODE_UNZIPPING:
                ivOptions.setVisibility(View.GONE);
                llStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(getResources().getString(R.string.drawer_item_state_installing));
                pbDownload.setVisibility(View.VISIBLE);
                pbDownload.setIndeterminate(true);
                pbDownload.setProgress(0);
                break;
            case MODE_STARTING:
                ivOptions.setVisibility(View.GONE);
                llStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(getResources().getString(R.string.drawer_item_state_starting));
                pbDownload.setVisibility(View.VISIBLE);
                pbDownload.setIndeterminate(true);
                pbDownload.setProgress(0);
                break;
            case MODE_ERROR:
                ivOptions.setVisibility(View.GONE);
                llStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(getResources().getString(R.string.drawer_item_state_error));
                pbDownload.setVisibility(View.GONE);
                break;
            case MODE_DOWNLOADING:
                ivOptions.setVisibility(View.GONE);
                llStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(getResources().getString(R.string.drawer_item_state_downloading));
                pbDownload.setVisibility(View.VISIBLE);
                pbDownload.setIndeterminate(false);
                pbDownload.setProgress(0);
                break;
            case MODE_NORMAL:
                ivOptions.setVisibility(View.VISIBLE);
                llStatus.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Delete is offered only when the preference returns -1 as the maximum number of maps.
     */
    private boolean shouldShowDelete(){
        return PreferenceHelper.getMaxNumberOfMaps(context)==-1;
    }
    private boolean shouldShowUpdate(){
        return MapProvider.getInstance().isMapUpdateAvailable(mapId);
    }
    /**
     * The articles ride along with an update only when all of these hold: map-only download is
     * off, the replacement map has articles, and they are not already present for mapId.
     */
    private boolean shouldUpdateIncludeWiki(){
        return !PreferenceHelper.isDownloadMapOnlyEnabled(getContext()) && wikiSize > 0 && !MapProvider.getInstance().isWikiAvailable(mapId);
    }
    private boolean shouldShowDownloadWiki(){
        // The ordinal comparison depends on the declaration order of Const.MapSupportStatus. Any
        // status declared before MAP_NOT_SUPPORTED counts as supported here.
        return !MapProvider.getInstance().isWikiAvailable(mapId) && wikiSize > 0 && mapSupportStatus.ordinal() < Const.MapSupportStatus.MAP_NOT_SUPPORTED.ordinal();
    }
    /**
     * Any exception, including one raised while mapSupportStatus is still unset, hides the icon
     * instead of propagating.
     */
    private void showOptionsIconIfOptionsAvailable(){
        try {
            if (shouldShowDelete() || shouldShowUpdate() || shouldShowDownloadWiki()){
                ivOptions.setVisibility(VISIBLE);
            } else {
                ivOptions.setVisibility(GONE);
            }
        } catch (Exception e) {
            ivOptions.setVisibility(GONE);
        }
    }


    /**
     * Each call goes back through setMode, which resets the bar to 0 and rewrites the status text
     * before the new progress is applied.
     */
    public void updateDownloadProgress(int progress) {
        setMode(MODE_DOWNLOADING);
        pbDownload.setIndeterminate(false);
        pbDownload.setProgress(progress);
    }

    @Override
    public void onClick(View v) {
        // For a map that is not supported, a tap anywhere on the row but the cancel-download
        // button opens the options menu, so the user can reach update or delete.
        boolean updateOverlay = v.getId() == R.id.drawer_iv_options || (mapSupportStatus == Const.MapSupportStatus.MAP_NOT_SUPPORTED && v.getId() != R.id.drawer_iv_cancel_download);

        // A new popup is built on every tap and always anchored to the options icon, even when the
        // tap landed elsewhere on an unsupported row. Update size example: a 100,000,000-byte map
        // plus 40,000,000 bytes of included articles gives 140,000,000 for formatFileSize.
        if (updateOverlay){
            popupMenu = new PopupMenu(getContext(), ivOptions);
            popupMenu.inflate(R.menu.drawer_my_guide_options);
            miDelete = popupMenu.getMenu().findItem(R.id.context_delete);
            miDelete.setVisible(shouldShowDelete());
            miUpdate = popupMenu.getMenu().findItem(R.id.context_update);
            if (shouldShowUpdate()){
                long updateSize = mapSize
                        + ((shouldUpdateIncludeWiki())?wikiSize:0);
                miUpdate.setTitle(getResources().getString(R.string.update)+" ("+StringHelper.formatFileSize(updateSize)+")");
                miUpdate.setVisible(true);
            } else {
                miUpdate.setVisible(false);
            }
            miDownloadWiki = popupMenu.getMenu().findItem(R.id.context_download_articles);

            if (shouldShowDownloadWiki()){
                miDownloadWiki.setTitle(getResources().getString(R.string.download_articles)+" ("+StringHelper.formatFileSize(wikiSize)+")");
                miDownloadWiki.setVisible(true);
            } else {
                miDownloadWiki.setVisible(false);
            }

            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
        } else if (v.getId() == R.id.drawer_iv_cancel_download) {
            if (onGuideAction != null) onGuideAction.onMyGuideDownloadCanceled(mapId);
        } else {
            // Taps on the row body reach here only for maps that are not MAP_NOT_SUPPORTED.
            if (onGuideAction != null) onGuideAction.onMyGuideClicked(mapId);
        }

    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean result = false;
        if (menuItem.getItemId() == R.id.context_delete) {
            if (onGuideAction != null) onGuideAction.onMyGuideRemoved(mapId);
            result = true;
        } else if (menuItem.getItemId() == R.id.context_update){
            if (onGuideAction != null) {
                if (shouldUpdateIncludeWiki()) {
                    onGuideAction.onMyGuideRefreshed(mapId, replacementMapId, true, true, mapSize + wikiSize > 157286400L);
                } else {
                    onGuideAction.onMyGuideRefreshed(mapId, replacementMapId, true, false, mapSize > 157286400L);
                }
            }
            result = true;
        } else if (menuItem.getItemId() == R.id.context_download_articles){
            if (onGuideAction != null) {
                onGuideAction.onMyGuideDownloadArticles(mapId, replacementMapId);
            }
            result = true;
        }
        return result;
    }

    public int getMapId() {
        return mapId;
    }

    /**
     * If mapId itself is unavailable, the whole block is skipped and the previous text, sizes and
     * status stay as they were, but the options icon is still re-evaluated. A replacement that
     * cannot be found falls back to the original map's sizes.
     */
    public void updateViewData(){
        try {
            MapProvider mapProvider = MapProvider.getInstance();
            AvailableMap avMap = mapProvider.getAvailableMap(mapId);
            DownloadedMap dlMap = null;
            try{
                dlMap = mapProvider.getDownloadedMap(mapId);
            } catch (NotAvailableException e){}

            AvailableMap replacementMap = avMap;
            if (this.replacementMapId != this.mapId){
                try{
                    replacementMap = mapProvider.getAvailableMap(this.replacementMapId);
                } catch (NotAvailableException e){}
            }
            tvTitle.setText(avMap.getIName());
            tvCountry.setText(avMap.getICountry());

            mapSize = replacementMap.getMapSize();
            wikiSize = replacementMap.getWikiSizeLocalized();

            mapSupportStatus = dlMap!=null?dlMap.getSupportStatus():Const.MapSupportStatus.MAP_FULLY_SUPPORTED;
            // MAP_NOT_SUPPORTED greys out the text. Both the not-supported and the partially
            // supported states swap in the deprecated update icon.
            switch (mapSupportStatus) {
                case MAP_NOT_SUPPORTED:
                    tvTitle.setEnabled(false);
                    tvCountry.setEnabled(false);
                    ivOptions.setImageResource(R.drawable.ic_action_update_deprecated);
                    break;

                case MAP_PARTIALLY_SUPPORTED:
                    tvTitle.setEnabled(true);
                    tvCountry.setEnabled(true);
                    ivOptions.setImageResource(R.drawable.ic_action_update_deprecated);
                    break;

                case MAP_UPDATE_AVAILABLE:
                    tvTitle.setEnabled(true);
                    tvCountry.setEnabled(true);
                    ivOptions.setImageResource(R.drawable.ic_action_update);
                    break;
                case MAP_FULLY_SUPPORTED:
                    tvTitle.setEnabled(true);
                    tvCountry.setEnabled(true);
                    ivOptions.setImageResource(R.drawable.ic_menu_moreoverflow_large_note_normal);
                    break;
            }
        } catch (NotAvailableException e) {

        }
        showOptionsIconIfOptionsAvailable();
    }

}
