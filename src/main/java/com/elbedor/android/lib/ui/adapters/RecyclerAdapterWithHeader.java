/*
 * Base adapter keeping a list of items, optionally behind one header row, and routing creation and
 * binding to the subclass's header or item hooks by view type. hasHeader is asked afresh on each
 * count, type and item lookup.
 */
package com.elbedor.android.lib.ui.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items under an optional header row. Positions are the adapter's: with a header,
 * the first item is at position 1, which getItem and the item binding both use.
 */
public abstract class RecyclerAdapterWithHeader<H extends RecyclerView.ViewHolder, I extends RecyclerView.ViewHolder, T>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final List<T> items = new ArrayList<>();

    public RecyclerAdapterWithHeader(List<T> items) {
        if (items != null) {
            this.items.addAll(items);
        }
    }

    protected abstract boolean hasHeader();

    protected abstract H onCreateHeaderViewHolder(ViewGroup parent);

    protected abstract void onBindHeaderViewHolder(H holder, int position);

    protected abstract I onCreateItemViewHOlder(ViewGroup parent, int viewType);

    protected abstract void onBindItemViewHolder(I holder, int position);

    /** The item at an adapter position; null for the header. */
    public T getItem(int position) {
        // With a header, adapter position 3 gives index 2; position 0 gives -1 and so null, as
        // does any position past the list.
        int index = position - (hasHeader() ? 1 : 0);
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public void setItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void addItems(List<T> items) {
        // Taken before adding, this count is the adapter position of the first new item: with a
        // header and 3 items it is 4.
        int start = getItemCount();
        this.items.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    @Override
    public int getItemCount() {
        return items.size() + (hasHeader() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the header, and only while hasHeader is true; every other
        // position is an item.
        return position == 0 && hasHeader() ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_HEADER ? onCreateHeaderViewHolder(parent) : onCreateItemViewHOlder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            onBindHeaderViewHolder((H) holder, position);
        } else {
            // Item binders get the adapter position, not the list index, so they read their item
            // through getItem.
            onBindItemViewHolder((I) holder, position);
        }
    }
}
