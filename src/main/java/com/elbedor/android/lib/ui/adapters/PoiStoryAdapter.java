/*
 * Binds POI stories to list rows, pairing each story with the place at the same index. Each row
 * shows title, category, locality, travel tip, description, header image and a save toggle.
 * Tapping the toggle flips the place's saved flag, writes it through the content resolver, reloads
 * every place to store the saved count in preferences, and stamps a first-save time once per
 * adapter instance. A header bitmap that arrives late triggers notifyDataSetChanged, so the row
 * rebinds and picks up the now cached image.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import androidx.core.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubPoiStory;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceUtilities;

import java.util.List;

public class PoiStoryAdapter extends ArrayAdapter<HubPoiStory> {

    /**
     * Index-aligned with mPois: story i describes place i, so mPois needs at least as many entries
     * as this list.
     */
    private List<HubPoiStory> mPoiStories;
    private List<Place> mPois;
    private Context mContext;

    public PoiStoryAdapter(Context context, List<HubPoiStory> poiStories, List<Place> pois) {
        // The -1 resource id is never used, because getView inflates its own layout.
        super(context, -1, poiStories);
        // Clears the first-save marker, so onSaveClicked stamps a new first-save time on the first
        // save after each adapter is built.
        PreferenceHelper.getInstance(context).setSavedDiscoverPoi(false);
        mContext = context;
        mPoiStories = poiStories;
        mPois = pois;
    }

    @Override
    public int getCount() {
        return mPoiStories.size();
    }

    @Override
    public HubPoiStory getItem(int position) {
        return mPoiStories.get(position);
    }

    public Place getPlace(int position) {
        return mPois.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View poiStoryView = convertView;
        HubPoiStory poiStory = mPoiStories.get(position);

        // A recycled row keeps its old view tree, so every field below is set again to stop the
        // previous story from showing through.
        if (poiStoryView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            poiStoryView = inflater.inflate(R.layout.poi_story_item, null);
        }

        // Get views
        LinearLayout additional = (LinearLayout) poiStoryView.findViewById(R.id.poi_story_additional);
        RelativeLayout poi_story_header = (RelativeLayout) poiStoryView.findViewById(R.id.poi_story_header);

        mContext.getResources().getConfiguration().locale.getLanguage();

        TextView title = (TextView) poiStoryView.findViewById(R.id.poi_story_title);
        TextView category = (TextView) poiStoryView.findViewById(R.id.poi_story_category);

        TextView location = (TextView) poiStoryView.findViewById(R.id.poi_story_location);
        final ImageView ivSave = (ImageView) poiStoryView.findViewById(R.id.iv_poi_story_save);


        TextView tip = (TextView) additional.findViewById(R.id.poistory_tip);
        TextView description = (TextView) additional.findViewById(R.id.poi_description);

        ImageView poi_story_image = (ImageView) poi_story_header.findViewById(R.id.poi_story_image);

        title.setText(poiStory.getTitle(DeviceHelper.getCurrentLanguage()));
        category.setText(poiStory.getCategory(DeviceHelper.getCurrentLanguage()));
        // set poi locality
        location.setText(getPlace(position).getLocationDescription());
        tip.setText(Html.fromHtml("<b>Elbedor Travel Tip: </b><i>" + poiStory.getTravelTip(DeviceHelper.getCurrentLanguage()) + "</i>"));
        String localizedDescription = poiStory.getDescription(DeviceHelper.getCurrentLanguage());
        // A null description clears any text a recycled row held before.
        if (localizedDescription != null) {
            description.setText(Html.fromHtml(localizedDescription));
        } else {
            description.setText("");
        }

        if (getPlace(position).isSaved()) {
            ivSave.setImageResource(R.drawable.ic_discover_saved);
        } else {
            ivSave.setImageResource(R.drawable.ic_discover_save);
        }

        // The click handler reads the place from the view tag at click time, and each bind
        // overwrites that tag with the row's current place.
        ivSave.setTag(getPlace(position));
        ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Place place = (Place)v.getTag();
                if (place != null) {
                    onSaveClicked(place, (ImageView)v);
                }
            }
        });

        // The placeholder is set first, so a recycled row does not keep the previous story's image
        // while this one loads.
        poi_story_image.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.mapcat_header_placeholder));

        if (poiStory.getImageUrl() != null) {
            poi_story_image.setImageBitmap(loadImage(poiStory.getImageUrl()));
        }

        return poiStoryView;
    }

    private Bitmap loadImage(String url) {
        return ElbedorImageLoader.getInstance().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Immediate responses are already returned by getBitmap during getView, so
                // reacting to them would re-enter getView in a loop; only late arrivals refresh
                // the list.
                if (response.getBitmap() != null && !isImmediate) {
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.v("PoiStoryAdapter.loadImage", "Image error");
            }
        }).getBitmap();
    }

    /**
     * For example, a place that is not saved becomes saved and is persisted. The saved count is
     * then recomputed, the icon switches to ic_discover_saved and a save event is tagged.
     */
    private void onSaveClicked(Place place, ImageView view) {
        place.setSaved(!place.isSaved());
        place.persist(mContext.getContentResolver());

        // update POIs
        refreshPoiData();

        // Change image or say that it has been saved
        if (place.isSaved()){
            view.setImageResource(R.drawable.ic_discover_saved);
            PlaceUtilities.tagSaveEvent(place, "discover_poistory", null);

            // Only the first save since the adapter was built records a timestamp; later saves
            // find the flag already true.
            if (!PreferenceHelper.getInstance(mContext).isSavedDiscoverPoi()) {
                PreferenceHelper.getInstance(mContext).setSavedDiscoverPoi(true);
                PreferenceHelper.getInstance(mContext).setFirstSavedDiscoverPoi(System.currentTimeMillis());
            }

        }
        else{
            view.setImageResource(R.drawable.ic_discover_save);
        }
    }

    /**
     * Reloads every place from the local database so its saved flag matches the persisted state,
     * then stores the count. For example, 5 places with 2 saved stores 2. It runs after persist,
     * so the toggled place is counted in its new state.
     */
    public void refreshPoiData() {
        int saveNumber = 0;
        ContentResolver cr = mContext.getContentResolver();
        for(Place poi : mPois) {
            poi.loadFromLocalDb(cr);
            if(poi.isSaved())
                saveNumber++;
        }

        // Update journey data
        PreferenceHelper.getInstance(mContext).setNumberSavedDiscoverPoi(saveNumber);
    }
}
