/*
 * Feeds a RecyclerView of top places; each row shows the name, primary category with icon,
 * upper-cased locality and a thumbnail cover image. The list starts as null, and the adapter
 * reports zero items until setItems supplies one. addItems appends into that same list, but only
 * after setItems has run. Row clicks and late-arriving images both go to the OnTopPoiListener with
 * a row position, so the owner can react or rebind that row.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.entities.Place;

import java.util.List;

public class TopPoiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Place> mPois;
    private Context mContext;
    /**
     * May be null; loadImage then skips its refresh callback.
     */
    OnTopPoiListener listener;
    LayoutInflater mInflater;
    /**
     * Shown when a place has neither a localized nor a global location description.
     */
    private String fallbackLocationText;


    public TopPoiAdapter(Context context, String fallbackLocationText, OnTopPoiListener listener) {
        mInflater = LayoutInflater.from(context);
        this.listener = listener;
        mContext = context;
        mPois = null;
        this.fallbackLocationText = fallbackLocationText;
    }

    @Override
    public int getItemCount() {
        return mPois != null ? mPois.size() : 0;
    }

    public Place getItem(int position) {
        return mPois != null ? mPois.get(position) : null;
    }

    public void setItems(List<Place> pois) {
        // The caller's list is kept by reference, not copied, so later changes to it by either
        // side are shared.
        mPois = pois;
        notifyDataSetChanged();
    }

    public void addItems(List<Place> pois) {
        if (mPois != null) {
            // Mutates the list passed to setItems in place, so an unmodifiable list would throw
            // UnsupportedOperationException here. A call made before setItems is dropped without
            // effect.
            mPois.addAll(pois);
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = mInflater.inflate(R.layout.top_poi_item, parent, false);
        return new PoiItemView(view, listener);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder only ever creates PoiItemView, so this check passes for every holder
        // from this adapter.
        if (holder instanceof PoiItemView) {
            PoiItemView itemHolder = (PoiItemView) holder;

            final Place poi = mPois.get(position);

            ((PoiItemView) holder).tvTitle.setText(poi.getLocalizedName());

            Category category = poi.getPrimaryCategory();
            itemHolder.tvCategory.setVisibility(View.VISIBLE);
            itemHolder.tvCategory.setText(category.getLocalizedName());

            itemHolder.ivPoiCategory.setImageResource(category.getNewCategoryIconDrawableResourceId());
            // Clears any thumbnail left on a recycled holder before the new image is looked up.
            itemHolder.ivPoiImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Precedence is the localized description, then the global description, then the
            // fallback. For example, a null localized description and a global one of Hamburg
            // shows HAMBURG.
            String locationText = fallbackLocationText;
            String locationDescription = poi.getLocalizedLocationDescription();
            if (locationDescription != null) {
                locationText = locationDescription.toUpperCase();
            } else {
                String locationDescriptionGlobal = poi.getLocationDescriptionGlobal();
                if (locationDescriptionGlobal != null) {
                    locationText = locationDescriptionGlobal.toUpperCase();
                }
            }

            itemHolder.tvLocation.setText(locationText);

            // A unique id of 0 skips the image lookup, leaving the transparent drawable in place.
            if (poi.getUniqueId() != 0) {
                itemHolder.ivPoiImage.setImageBitmap(loadImage(poi.getUniqueId(), position));
            }

            // The bound position is stored on the row view so PoiItemView.onClick can report it.
            itemHolder.llItemView.setTag(position);
        }
    }

    private Bitmap loadImage(long uniqueId, final int position) {

        return ElbedorImageLoader.getInstance().getCoverImage(uniqueId, ElbedorImageLoader.Size.THUMB, true,
                new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // A null bitmap means the request is still pending, and with no listener there is
                // nobody to notify.
                if (response.getBitmap() == null || listener == null) {
                    return;
                }

                // An immediate bitmap is already returned through getBitmap to onBindViewHolder;
                // only a later one needs the owner to rebind the row at this position.
                if (!isImmediate) {
                    listener.onRefreshImage(position);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.v("TopPoiAdapter.loadImage", "Image error");
            }
        }).getBitmap();
    }

    /**
     * Holds the row's views, looked up once per inflated layout, and forwards clicks on the row
     * container to the listener.
     */
    public static class PoiItemView extends RecyclerView.ViewHolder implements View.OnClickListener {

        OnTopPoiListener mListener;

        LinearLayout llItemView;
        TextView tvTitle;
        TextView tvCategory;
        TextView tvLocation;
        ImageView ivPoiCategory;
        ImageView ivPoiImage;

        public PoiItemView(View itemView, OnTopPoiListener listener) {
            super(itemView);

            mListener = listener;

            llItemView = (LinearLayout) itemView.findViewById(R.id.ll_item_view);
            tvTitle = (TextView) itemView.findViewById(R.id.top_poi_title);
            tvCategory = (TextView) itemView.findViewById(R.id.top_poi_category);
            tvLocation = (TextView) itemView.findViewById(R.id.top_poi_location);
            ivPoiCategory = (ImageView) itemView.findViewById(R.id.iv_top_poi_category);
            ivPoiImage = (ImageView) itemView.findViewById(R.id.iv_top_poi_image);

            // click listener for the item view
            llItemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tag is the Integer set in onBindViewHolder, unboxed to the adapter position.
            mListener.onItemClick((Integer) v.getTag());
        }
    }

    public interface OnTopPoiListener {
        void onItemClick(int position);
        void onRefreshImage(int position);
    }

}
