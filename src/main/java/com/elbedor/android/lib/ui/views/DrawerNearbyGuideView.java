/*
 * A drawer row for a guide available nearby, showing its title and a second line with article
 * count, size and country, and reporting taps to a listener. A mapId of zero or less turns the row
 * into a "show more nearby guides" entry: it shows a fixed string, hides the second line and
 * ignores taps. The row fills itself from MapProvider as soon as it is constructed.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.maps.AvailableMap;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.model.GuideSize;

public class DrawerNearbyGuideView extends RelativeLayout implements View.OnClickListener {
    private ImageView ivOptions;

    private TextView tvTitle;

    private TextView tvCountry;

    private int mapId;

    private NearbyGuideActionInterface onGuideAction;

    public interface NearbyGuideActionInterface {
        public void onNearbyGuideClicked(int mapId);
    }

    public DrawerNearbyGuideView(Context context, NearbyGuideActionInterface onGuideAction, int mapId) {
        super(context);
        this.mapId = mapId;
        this.onGuideAction = onGuideAction;
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_drawer_nearby_guide, this);

        tvTitle = (TextView) findViewById(R.id.drawer_tv_title);
        tvCountry = (TextView) findViewById(R.id.drawer_tv_country);
        ivOptions = (ImageView) findViewById(R.id.drawer_iv_options);

        setOnClickListener(this);
        updateViewData();
    }

    @Override
    public void onClick(View view) {
        if (onGuideAction != null){
            // Rows with mapId of zero or less are placeholders, so their taps are not forwarded.
            if (mapId > 0) {
                onGuideAction.onNearbyGuideClicked(mapId);
            }
        }
    }

    public int getMapId() {
        return mapId;
    }

    /**
     * The size shown is the map alone when map-only download is enabled, otherwise the total guide
     * size. If the article count fails, the prefix stays empty and the size and country still
     * show. An unavailable map leaves the inflated defaults.
     */
    public void updateViewData(){
        try {
            if (mapId > 0){

                AvailableMap map = MapProvider.getInstance().getAvailableMap(mapId);
                tvTitle.setText(map.getIName());
                GuideSize guideSize = new GuideSize(map);

                String plural = "";
                try {
                    int numberOfArticles = map.getWikiArticlesCountLocalized();
                    // The quantity string picks the plural form for numberOfArticles, and ", "
                    // separates it from the size that follows.
                    plural = getResources().getQuantityString(R.plurals.searchResultArticles, numberOfArticles, numberOfArticles)+", ";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (PreferenceHelper.isDownloadMapOnlyEnabled(getContext())){
                    tvCountry.setText(plural+guideSize.getMapSizeMB() +", "+ map.getICountry());
                } else {
                    tvCountry.setText(plural+guideSize.getTotalSizeMB()+", "+ map.getICountry());
                }
            } else {
                tvTitle.setText(R.string.drawer_show_more_nearby_guides);
                tvCountry.setVisibility(GONE);
            }
        } catch (NotAvailableException e) {

        }
    }

}
