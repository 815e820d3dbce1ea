/*
 * Shows found places in a RecyclerView, each row with the place's localized name and display
 * category. Places only accumulate through addPlaces, and a tap on a row hands its place to the
 * listener given at construction.
 */
package com.elbedor.android.lib.ui.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.poi.entities.Place;

import java.util.ArrayList;
import java.util.List;

/** Places found by a search, with their category; a tapped one goes to the listener. */
public class PoiSearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface OnSearchResultClickedListener {
		void onPlaceClicked(Place place);
	}

	private final OnSearchResultClickedListener listener;
	/**
	 * Grows only through addPlaces; no method here removes places.
	 */
	private final List<Place> places = new ArrayList<>();

	public PoiSearchResultAdapter(OnSearchResultClickedListener listener) {
		this.listener = listener;
	}

	public void addPlaces(List<Place> places) {
		this.places.addAll(places);
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return places.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; the row's text
		// views are looked up by id on each bind.
		return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_poi, parent, false)) {
		};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final Place place = places.get(position);
		((TextView) holder.itemView.findViewById(R.id.item_list_save_tv_title)).setText(place.getLocalizedName());
		((TextView) holder.itemView.findViewById(R.id.item_list_save_tv_category)).setText(place.getDisplayCategoryName());
		// Set on every bind, so a recycled row reports the place now bound to it, not the one it
		// showed first.
		holder.itemView.setOnClickListener(v -> listener.onPlaceClicked(place));
	}
}
