/*
 * Shows a list of places as cards with a title, location, category, cover image and save toggle,
 * and opens a place's detail screen on tap. Each holder gets a click listener that maps a tagged
 * adapter position back to an entry of mPois, so taps and save toggles act on the same list the
 * adapter was built with. A save toggle writes the place through the content resolver, reloads
 * every listed place from the local database, and records the saved count and the first save time
 * in preferences. Cover images start as the category placeholder and are replaced when the image
 * loader delivers a bitmap for the same place.
 */
package com.elbedor.android.lib.ui.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceUtilities;

import java.util.List;

public class WebStoryPoiAdapter extends RecyclerView.Adapter<WebStoryPoiAdapter.ViewHolder> {
    Context mContext;
    List<Place> mPois;

    public WebStoryPoiAdapter(Context context, List<Place> storyPois) {
        // The first-save flag is cleared whenever an adapter is built, so onSaveClicked records
        // the first save made through this adapter instance, not the first ever.
        PreferenceHelper.getInstance(context).setSavedDiscoverPoi(false);

        mContext = context;
        mPois = storyPois;
    }

    @Override
    public WebStoryPoiAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View poiItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.webstory_poi_item, parent, false);

        WebStoryPoiAdapter.ViewHolder viewHolder = new WebStoryPoiAdapter.ViewHolder(poiItem, new WebStoryClickListener() {
            @Override
            public void onItemClick(int position) {
                // The context given to the constructor is cast to Activity here, so it must be
                // one; "discover" is passed as the source label.
                FrameworkHelper.startViewPoiActivity((Activity) mContext, mPois.get(position), "discover");
            }

            @Override
            public void onSaveClick(int position, ImageView view) {
                // The holder passes its own save icon so the toggle can update it directly without
                // a rebind.
                onSaveClicked(mPois.get(position), view);
            }

        });
        return viewHolder;
    }

    /**
     * Binds the POI at the given position to the holder's views.
     */
    @Override
    public void onBindViewHolder(WebStoryPoiAdapter.ViewHolder holder, int position) {
        Place poi = mPois.get(position);
        holder.tvTitle.setText(String.valueOf(poi.getLocalizedName()));
        holder.tvCity.setText(String.valueOf(poi.getLocationDescription()));

        Category category = poi.getPrimaryCategory();
        holder.tvCategory.setText(category.getLocalizedName());
        holder.ivCover.setImageResource(category.getPhotoPlaceholderDrawableResourceId());

        if (poi.isSaved()) {
            holder.ivSave.setImageResource(R.drawable.ic_discover_saved);
        } else {
            holder.ivSave.setImageResource(R.drawable.ic_discover_save);
        }

        // Both clickable views carry the bound position, which ViewHolder.onClick reads back and
        // unboxes to choose the entry in mPois.
        holder.llItem.setTag(position);
        holder.ivSave.setTag(position);

        // Runs after the placeholder is set, so the placeholder stays visible until a bitmap
        // arrives.
        fetchPoiImages(holder.ivCover, poi.getUniqueId());
    }

    @Override
    public int getItemCount() {
        return mPois.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public WebStoryClickListener mListener;

        public ImageView ivCover;
        public RelativeLayout llItem;
        public TextView tvTitle;
        public TextView tvCategory;
        public TextView tvCity;
        public ImageView ivSave;
        public ViewHolder(View itemLayoutView, WebStoryClickListener listener) {
            super(itemLayoutView);
            mListener = listener;
            ivCover = (ImageView) itemLayoutView.findViewById(R.id.iv_webstory_represent_img);
            llItem = (RelativeLayout) itemLayoutView.findViewById(R.id.poi_item);
            tvTitle = (TextView) itemLayoutView.findViewById(R.id.tv_webstory_item_title);
            tvCategory = (TextView) itemLayoutView.findViewById(R.id.tv_webstory_item_category);
            tvCity = (TextView) itemLayoutView.findViewById(R.id.tv_webstory_item_city);
            ivSave = (ImageView) itemLayoutView.findViewById(R.id.iv_webstory_item_save);

            llItem.setOnClickListener(this);
            ivSave.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.poi_item) {
                mListener.onItemClick((int) v.getTag());
            } else if (v.getId() == R.id.iv_webstory_item_save) {
                mListener.onSaveClick((int) v.getTag(), (ImageView) v);
            }
        }
    }

    private void fetchPoiImages(final ImageView view, final Long poiId) {

        // The tag lets a late response tell whether the view has since been rebound: if a recycled
        // view now shows place 7 and a response for place 3 arrives, the tag no longer equals 3
        // and the bitmap is dropped. A null id still overwrites the tag, so responses for the
        // earlier place are ignored as well.
        view.setTag(poiId);
        if (poiId != null) {

            ElbedorImageLoader imageLoader = ElbedorImageLoader.getInstance();
            ImageLoader.ImageContainer immediate = imageLoader.getCoverImage(poiId.longValue(), ElbedorImageLoader.Size.LARGE, true, new ImageLoader.ImageListener() {

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                    if (response.getBitmap() != null && poiId.equals(view.getTag())) {
                        view.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.v("WebStory.loadImage", "Image error");
                }
            });

            // The returned container can already hold a bitmap when the loader can answer at once;
            // it is then shown without waiting for the listener.
            Bitmap bitmap = immediate.getBitmap();

            // Keep the category placeholder until a bitmap is available
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }
    }

    private void onSaveClicked(final Place poi, ImageView view) {
        // The new state is persisted before refreshPoiData reloads every place from the database,
        // so the reload sees it and the saved count includes this toggle.
        poi.setSaved(!poi.isSaved());
        poi.persist(mContext.getContentResolver());
        refreshPoiData();
        if (poi.isSaved()) {
            view.setImageResource(R.drawable.ic_discover_saved);
        } else {
            view.setImageResource(R.drawable.ic_discover_save);
        }

        if (poi.isSaved()) {
            // Only a save is tagged, never an unsave; unsaving also leaves the first-save flag and
            // timestamp untouched.
            PlaceUtilities.tagSaveEvent(poi, "discover_webstory", null);

            // Save First Discover POI feature, check Pref if have POI is saved and save discover poi event
            if (!PreferenceHelper.getInstance(mContext).isSavedDiscoverPoi()) {
                PreferenceHelper.getInstance(mContext).setSavedDiscoverPoi(true);
                PreferenceHelper.getInstance(mContext).setFirstSavedDiscoverPoi(System.currentTimeMillis());
            }
        }
    }

    public interface WebStoryClickListener {
        void onItemClick(int position);
        void onSaveClick(int position, ImageView saveView);
    }

    /**
     * Reloads every place in mPois from the local database and stores how many are saved: five
     * listed places with two saved store 2, and an empty list stores 0. It does not notify the
     * adapter, so on-screen icons change only through onSaveClicked or a later bind.
     */
    public void refreshPoiData () {
        int saved = 0;
        ContentResolver cr = mContext.getContentResolver();
        for (Place poi: mPois) {
            poi.loadFromLocalDb(cr);
            if (poi.isSaved()) saved++;
        }

        // Save number of saved discover POI
        PreferenceHelper.getInstance(mContext).setNumberSavedDiscoverPoi(saved);
    }
}
