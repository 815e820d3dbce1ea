/*
 * Shows the user's lists in an ArrayAdapter, each row with the list's name and a mark that the
 * given AddToListFragment's isInList decides on every bind.
 */
package com.elbedor.android.lib.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.ui.fragments.AddToListFragment;

import java.util.List;

/** The lists to save a place to, with a mark at those that hold it already. */
public class MyListsAddToAdapter extends ArrayAdapter<HubList> {

	private final AddToListFragment fragment;

	public MyListsAddToAdapter(Activity activity, List<HubList> lists, AddToListFragment fragment) {
		// The base class inflates the row layout and writes the item's toString into mylist_title,
		// which getView then overwrites with the name.
		super(activity, R.layout.mylists_add_to_item, R.id.mylist_title, lists);
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		HubList list = getItem(position);
		((TextView) row.findViewById(R.id.mylist_title)).setText(list.getName());
		// INVISIBLE keeps the mark's space so the titles line up, and setting it both ways resets
		// recycled rows.
		row.findViewById(R.id.mylist_place_added).setVisibility(fragment.isInList(list) ? View.VISIBLE : View.INVISIBLE);
		return row;
	}
}
