/*
 * Lays out one child per adapter item, built by the adapter's getView with no view to reuse, and
 * rebuilds every child whenever the adapter reports a change or an invalidation. setAdapter moves
 * the observer from the old adapter to the new one, so only the current adapter can trigger a
 * refill.
 */
package com.elbedor.android.lib.ui.layouts;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A LinearLayout that shows all views of an adapter (for short lists inside a scrolling view),
 * made anew whenever the adapter's data change.
 */
public class AdapterLinearLayout extends LinearLayout {

    private ListAdapter adapter;

    /**
     * Both callbacks rebuild the whole layout; nothing is updated in part.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            refill();
        }

        @Override
        public void onInvalidated() {
            refill();
        }
    };

    public AdapterLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistering first keeps a replaced adapter from refilling this layout later.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        refill();
    }

    private void refill() {
        // The old children go first, so a null adapter leaves the layout empty.
        removeAllViews();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Passing null as the view to reuse means each refill creates fresh rows.
                addView(adapter.getView(i, null, this));
            }
        }
    }
}
