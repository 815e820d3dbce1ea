/*
 * Shows lists as rows and routes touches by mode. Without multi-select a touch hands the list to
 * the listener; with it, a touch toggles the list in selectedLists and updates the row's checkbox.
 * The selection is cleared whenever setData swaps in new lists. An icon from listDrawables,
 * started as an animation, replaces the list's own icon.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's lists with their icon, name and number of places. A touched list goes to the
 * listener; in multi-select mode a touch ticks or unticks the list instead.
 */
public class MyListsAdapter extends RecyclerView.Adapter<MyListsAdapter.ViewHolder> {

	public interface OnItemTouchListener {
		void onItemTouched(HubList list);
	}

	private final Context context;
	private final boolean multiSelect;
	private final OnItemTouchListener listener;
	private List<HubList> lists;
	private Map<HubList, Drawable> listDrawables = new HashMap<>();
	private final ArrayList<HubList> selectedLists = new ArrayList<>();

	public MyListsAdapter(Context context, List<HubList> lists, boolean multiSelect, OnItemTouchListener listener) {
		this.context = context;
		this.lists = lists;
		this.multiSelect = multiSelect;
		this.listener = listener;
	}

	/**
	 * Positions past the end give null instead of throwing, unlike onBindViewHolder's lookup.
	 */
	public HubList getItem(int position) {
		return position < lists.size() ? lists.get(position) : null;
	}

	@Override
	public int getItemCount() {
		return lists.size();
	}

	public void setData(List<HubList> lists) {
		this.lists = lists;
		// Selections refer to the old lists, so they are dropped with them.
		selectedLists.clear();
		notifyDataSetChanged();
	}

	/** The icons of the lists whose places show their categories. */
	public void setListDrawables(Map<HubList, Drawable> listDrawables) {
		this.listDrawables = listDrawables;
		notifyDataSetChanged();
	}

	/**
	 * The live selection list, not a copy; changes to it show in the checkboxes on the next bind.
	 */
	public ArrayList<HubList> getSelectedLists() {
		return selectedLists;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.mylists_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		final HubList list = lists.get(position);
		holder.title.setText(list.getName());
		// The count picks the plural form and fills it in, e.g. 1 place or 5 places.
		holder.subtitle.setText(context.getResources().getQuantityString(R.plurals.list_places, list.size(), list.size()));
		Drawable icon = listDrawables.get(list);
		if (icon != null) {
			holder.image.setImageDrawable(icon);
			((Animatable) icon).start();
		} else {
			// A list icon with no drawable has id 0 and falls back to the empty-category image.
			int iconId = list.getIcon().getDrawableResourceId();
			holder.image.setImageResource(iconId != 0 ? iconId : R.drawable.emptycat);
		}
		holder.select.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
		// Set on every bind, since holders are recycled and would otherwise keep another list's
		// tick.
		holder.select.setChecked(selectedLists.contains(list));
		holder.itemView.setOnClickListener(v -> {
			if (multiSelect) {
				// remove reports whether the list was there: true unticks it, false adds it, so
				// each touch flips the state.
				if (!selectedLists.remove(list)) {
					selectedLists.add(list);
				}
				holder.select.setChecked(selectedLists.contains(list));
			} else {
				listener.onItemTouched(list);
			}
		});
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final ImageView image;
		final TextView title;
		final TextView subtitle;
		final CheckBox select;

		ViewHolder(View itemView) {
			super(itemView);
			image = itemView.findViewById(R.id.mylist_image);
			title = itemView.findViewById(R.id.mylist_title);
			subtitle = itemView.findViewById(R.id.mylist_subtitle);
			select = itemView.findViewById(R.id.my_list_item_select);
		}
	}
}
