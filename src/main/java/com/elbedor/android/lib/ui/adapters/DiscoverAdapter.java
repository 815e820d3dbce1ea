/*
 * Lays out Discover's messages for a RecyclerView with at most one ad card. getAdPosition places
 * the ad from the message count and the ads flag, and getMessageIndex turns an adapter position
 * into a message index by skipping that slot. Every count, view type, bind and click goes through
 * these two, so they must stay consistent. Message cards load their image through
 * ElbedorImageLoader and show the first of the message's tags found among the given destinations.
 */
package com.elbedor.android.lib.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.ui.views.DiscoverAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Discover's message cards (image, title, destination, bookmark and delete) with, unless the user
 * has no ads, one native ad card after the first AD_POSITION cards. The listener hears the index
 * of the card's message in getMessages().
 */
public class DiscoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnDiscoverClickListener {
        void onItemClick(int position);

        void onBookmarkClick(int position);

        void onDeleteClick(int position);
    }

    private static final int AD_POSITION = 3;
    private static final int TYPE_MESSAGE = 0;
    private static final int TYPE_AD = 1;

    private final Activity activity;
    private final String fbPlacementId;
    private final List<HubMessage> messages = new ArrayList<>();
    private final List<HubTag> destinations;
    private final boolean hideDestination;
    private final boolean hideDelete;
    private final OnDiscoverClickListener listener;
    /**
     * Read once when the adapter is built; a later change in the ads feature does not move or
     * remove this adapter's ad slot.
     */
    private final boolean showAd = !AppFeatureManager.getInstance().hasNoAds();

    public DiscoverAdapter(Activity activity, String fbPlacementId, List<HubMessage> messages, List<HubTag> destinations,
                           boolean hideDestination, boolean hideDelete, OnDiscoverClickListener listener) {
        this.activity = activity;
        this.fbPlacementId = fbPlacementId;
        this.destinations = destinations;
        this.hideDestination = hideDestination;
        this.hideDelete = hideDelete;
        this.listener = listener;
        setMessages(messages);
    }

    public List<HubMessage> getMessages() {
        return messages;
    }

    /**
     * Copies the given list into the adapter's own; neither this nor addMessages notifies the
     * RecyclerView.
     */
    public void setMessages(List<HubMessage> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
    }

    public void addMessages(List<HubMessage> messages) {
        this.messages.addAll(messages);
    }

    /**
     * The ad sits at adapter position 3, or right after the last message when there are fewer: 2
     * messages put it at 2, the end. No messages or no ads gives -1, meaning no ad at all.
     */
    private int getAdPosition() {
        return showAd && !messages.isEmpty() ? Math.min(AD_POSITION, messages.size()) : -1;
    }

    private int getMessageIndex(int adapterPosition) {
        int adPosition = getAdPosition();
        // Positions after the ad shift back by one. With 5 messages the ad is at 3, so positions 0
        // to 2 are messages 0 to 2, and positions 4 and 5 are messages 3 and 4.
        return adPosition >= 0 && adapterPosition > adPosition ? adapterPosition - 1 : adapterPosition;
    }

    @Override
    public int getItemCount() {
        // The ad adds one row when it has a slot: 5 messages give 6 rows, and none give 0.
        return messages.size() + (getAdPosition() >= 0 ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == getAdPosition() ? TYPE_AD : TYPE_MESSAGE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_AD) {
            // Each ad holder gets its own ad view and requests its native ad once, when created,
            // not on each bind.
            DiscoverAdView adView = new DiscoverAdView(activity, fbPlacementId);
            adView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            adView.addNativeAd();
            return new RecyclerView.ViewHolder(adView) {
            };
        }
        final MessageHolder holder = new MessageHolder(LayoutInflater.from(activity).inflate(R.layout.item_discover, parent, false));
        // Listeners are set once per holder and read the position at click time, so after moves
        // they still report the right message index.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(getMessageIndex(holder.getAdapterPosition())));
        holder.bookmark.setOnClickListener(v -> listener.onBookmarkClick(getMessageIndex(holder.getAdapterPosition())));
        holder.delete.setOnClickListener(v -> listener.onDeleteClick(getMessageIndex(holder.getAdapterPosition())));
        holder.delete.setVisibility(hideDelete ? View.GONE : View.VISIBLE);
        holder.location.setVisibility(hideDestination ? View.GONE : View.VISIBLE);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Ad holders need nothing bound.
        if (!(viewHolder instanceof MessageHolder)) {
            return;
        }
        final MessageHolder holder = (MessageHolder) viewHolder;
        HubMessage message = messages.get(getMessageIndex(position));
        holder.title.setText(message.getTitle());
        holder.location.setText(getDestinationName(message));
        holder.bookmark.setImageResource(message.isLiked() ? R.drawable.ic_discover_bookmarked : R.drawable.ic_discover_not_bookmarked);
        // The placeholder and the tag are reset first, so a recycled card never keeps the previous
        // message's image.
        holder.image.setImageResource(R.drawable.discover_image_placeholder);
        final String url = message.getBgImageUrl();
        holder.image.setTag(url);
        if (url != null) {
            ElbedorImageLoader.getInstance().get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // The tag check drops a bitmap that arrives after the holder was rebound to
                    // another URL; errors leave the placeholder.
                    if (response.getBitmap() != null && url.equals(holder.image.getTag())) {
                        holder.image.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }
    }

    /** The name of the message's first destination. */
    private String getDestinationName(HubMessage message) {
        // Tags are tried in the message's order, each against every destination, so the first tag
        // that is a known destination wins. No match gives null, as does a message without tags.
        if (message.getTagIds() != null) {
            for (Long tagId : message.getTagIds()) {
                for (HubTag destination : destinations) {
                    if (destination.getId().equals(tagId)) {
                        return destination.getName();
                    }
                }
            }
        }
        return null;
    }

    private static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView location;
        final ImageView image;
        final ImageView bookmark;
        final ImageView delete;

        MessageHolder(View view) {
            super(view);
            title = view.findViewById(R.id.discover_title);
            location = view.findViewById(R.id.discover_location);
            image = view.findViewById(R.id.discover_image);
            bookmark = view.findViewById(R.id.btn_bookmark);
            delete = view.findViewById(R.id.discover_item_delete);
        }
    }
}
