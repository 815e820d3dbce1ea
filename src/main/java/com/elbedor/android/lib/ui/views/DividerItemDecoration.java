/*
 * Gives every item the same fixed pixel insets on all four sides, set once in the constructor.
 */
package com.elbedor.android.lib.ui.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Space (in pixels) around each item of a RecyclerView. */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int left, top, right, bottom;

    public DividerItemDecoration(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Neighbouring items each add their own offsets, so the gap between two stacked items is
        // bottom plus top.
        outRect.set(left, top, right, bottom);
    }
}
