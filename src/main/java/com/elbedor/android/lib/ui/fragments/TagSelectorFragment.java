/*
 * Builds a multi-choice list of destination tags sorted by localized name, checking those the
 * store reports as selected. Each tap writes the row's new checked state to the user's tags and
 * tracks it with the tag id and the source set by setSource. Only a check is passed on to the
 * listener set by setOnTagSelectedListener.
 */
package com.elbedor.android.lib.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.entities.HubUserTag;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.interfaces.OnTagSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's interests: the destinations by name, the selected ones checked. A tap selects or
 * deselects one for the user (synced to the hub) and tells the listener of a selection.
 */
public class TagSelectorFragment extends ElbedorFragment {

    private OnTagSelectedListener onTagSelectedListener;
    private HubUserTag.UserTagUpdateSource source;

    public void setOnTagSelectedListener(OnTagSelectedListener onTagSelectedListener) {
        this.onTagSelectedListener = onTagSelectedListener;
    }

    public void setSource(HubUserTag.UserTagUpdateSource source) {
        this.source = source;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tag_selector, container, false);
        final ListView list = view.findViewById(R.id.tagSelectionList);
        String order = HubContract.Tags.getLocalizedNameClause() + " ASC";
        // Rows are built from this list in order, so row position i is tags.get(i) both in the
        // checking loop and in the click handler.
        final List<HubTag> tags = HubTag.query(requireContext().getContentResolver(), HubTag.TagType.Destination, order);
        List<HubTag> selected = HubTag.querySelected(requireContext().getContentResolver(), HubTag.TagType.Destination, order);
        List<String> names = new ArrayList<>();
        for (HubTag tag : tags) {
            names.add(tag.getName());
        }
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < tags.size(); i++) {
            // A row is checked when the selected query, run with the same type and order, holds
            // that tag.
            list.setItemChecked(i, selected.contains(tags.get(i)));
        }
        list.setOnItemClickListener((parent, item, position, id) -> {
            HubTag tag = tags.get(position);
            // In CHOICE_MODE_MULTIPLE the ListView flips the row's checked state before calling
            // this listener, so this is the state after the tap.
            boolean checked = list.isItemChecked(position);
            HubUserTag.setSelected(requireContext().getContentResolver(), tag, checked);
            // source is whatever setSource last gave, null if it was never called.
            TrackingManager.getInstance().tagEvent(checked ? "Discover_interest_selected" : "Discover_interest_deselected",
                    "tag_id", tag.getId(), "source", source);
            // A deselection is stored and tracked but not passed to the listener.
            if (checked && onTagSelectedListener != null) {
                onTagSelectedListener.tagSelected(tag);
            }
        });
        return view;
    }
}
