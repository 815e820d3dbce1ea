package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.material.tabs.TabLayout;

/** The tabs of a web story's pages; with paging disabled a tap on a tab is ignored. */
public class WebStoryTabLayout extends TabLayout {

    private boolean pagingEnabled = true;

    public WebStoryTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled it intercepts every touch, so no tab receives a tap.
        return !pagingEnabled || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While disabled it consumes the touch without switching tabs.
        return !pagingEnabled || super.onTouchEvent(ev);
    }
}
