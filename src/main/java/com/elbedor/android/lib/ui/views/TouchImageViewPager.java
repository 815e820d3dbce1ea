package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the full-screen images: a drag turns the page only when the zoomed image showing
 * cannot move that way (TouchImageView.canScrollHorizontally, which ViewPager asks first).
 */
public class TouchImageViewPager extends ViewPager {

    /**
     * Plain ViewPager; the zoom hand-off is decided by TouchImageView.canScrollHorizontally.
     */
    public TouchImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
