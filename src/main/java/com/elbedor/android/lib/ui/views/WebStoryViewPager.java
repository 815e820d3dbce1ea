package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** The pages of a web story; with paging disabled a swipe does not change the page. */
public class WebStoryViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public WebStoryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled it never intercepts, so its children keep every touch.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While disabled it returns false, so the touch goes back to the parents instead of
        // turning the page.
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
