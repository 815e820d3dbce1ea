/*
 * A wrapping container that places an optional header, a list of floating views and an optional
 * footer left to right into row layouts, starting a new row when the next view would not fit the
 * content width. Placement happens in the overridden invalidate, which does nothing until onLayout
 * records a nonzero width; a width change discards every row and re-flows. Widths come from
 * measure(0, 0), the view's unconstrained desired size. Child clicks come back here to toggle
 * selection, optionally animate, and report to the listener by list position.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;

import java.util.ArrayList;
import java.util.List;

public class FloatingLayout extends LinearLayout implements View.OnClickListener{

    public interface OnFloatingLayoutClickListener {
        void onFloatingViewClick(int position, View v);
        void onFloatingHeaderClick(View v);
        void onFloatingFooterClick(View v);
    }

    private View mFooterView, mHeaderView;
    private List<View> mViews;
    private List<LinearLayout> mRows;
    /**
     * currRowPos is the index of the row being filled and currRowWidth the summed measured width
     * already in it. mWidth is the content width without padding, which is 0 until the first
     * layout.
     */
    private int currRowPos, currRowWidth, mWidth;

    private LinearLayout mMainLayout;

    private boolean animationsEnabled;


    private OnFloatingLayoutClickListener onFloatingLayoutClickListener;

    public FloatingLayout(Context context, AttributeSet atts) {
        super(context, atts);
        init();
    }

    public FloatingLayout(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_floating_layout, this);
        mMainLayout = (LinearLayout) findViewById(R.id.llMainLayout);
        mViews = new ArrayList<>();
        mRows = new ArrayList<>();
    }

    public void setFloatingLayoutClickListener(OnFloatingLayoutClickListener onFloatingLayoutClickListener) {
        this.onFloatingLayoutClickListener = onFloatingLayoutClickListener;
    }

    /**
     * The footer is detached first so that the next invalidate re-adds it after the new view,
     * keeping it last. Views already placed keep their rows.
     */
    public void addFloatingView(View v) {
        removeFooterView();
        v.measure(0, 0);
        v.setOnClickListener(this);
        mViews.add(v);
        invalidate();
    }

    /**
     *
     * @param index specify index where the item will be inserted.
     * @param v the item to be inserted
     */
    public void addFloatingView(int index, View v){
        try{
            removeAllFloatingViews();
            v.measure(0, 0);
            v.setOnClickListener(this);
            mViews.add(index, v);
            invalidate();
        } catch (Exception e){
            addFloatingView(v);
        }
    }

    public void setFooterView(View footer) {
        removeFooterView();
        mFooterView = footer;
        mFooterView.measure(0, 0);
        mFooterView.setOnClickListener(this);
        invalidate();
    }

    /**
     * Rows are cleared because the header must be placed before everything else on the next flow.
     */
    public void setHeaderView(View header) {
        removeAllFloatingViews();
        mHeaderView = header;
        mHeaderView.measure(0, 0);
        mHeaderView.setOnClickListener(this);
        invalidate();
    }

    public void setAnimationsEnabled(boolean animate){
        animationsEnabled = animate;
    }

    /**
     * Each view whose state actually changes is reported to the listener as if it had been
     * clicked, but without animation.
     */
    public void setAllFloatingViewsSelected(boolean select) {
        for (View v : mViews){
            if (v.isSelected() != select) {
                v.setSelected(select);
                if(onFloatingLayoutClickListener != null) onFloatingLayoutClickListener.onFloatingViewClick(getFloatingViewPosition(v), v);
            }
        }
    }

    public void setHeaderViewSelected(boolean select) {
            if (mHeaderView != null && mHeaderView.isSelected()!=select) {
                mHeaderView.setSelected(select);
                if(onFloatingLayoutClickListener != null) onFloatingLayoutClickListener.onFloatingHeaderClick(mHeaderView);
        }
    }

    public boolean isHeaderViewSelected(){
        if (mHeaderView != null){
            return mHeaderView.isSelected();
        } else {
            return false;
        }
    }

    /**
     * An empty list counts as nothing selected.
     */
    public boolean isNoFloatingViewSelected(){
        boolean allDeselected = true;
        for (int i=0; allDeselected && mViews != null && i < mViews.size(); i++){
            allDeselected = !mViews.get(i).isSelected();
        }
        return allDeselected;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Example: r - l = 1080 with 16 padding on each side gives 1048.
        int width = (r - l) - getPaddingLeft() - getPaddingRight();

        if (changed && mWidth != width){
            mWidth = width;
            Logger.i("FloatingLayout.onLayout()", "new width: "+mWidth);
            removeAllFloatingViews();
            invalidate();
        }
    }

    /**
     * Views that already have a parent are only counted, not moved. The walk therefore reproduces
     * the earlier placement as long as order and widths are unchanged, and only parentless views
     * get inserted.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if (mWidth != 0) {
            Logger.i("FloatingLayout.invalidate()", "");
            currRowWidth = 0;
            currRowPos = 0;
            addViewIfNecessary(mHeaderView);

            for (View v : mViews) {
                addViewIfNecessary(v);
            }

            addViewIfNecessary(mFooterView);
        }
    }

    private void addViewIfNecessary(View v) {
        if (v != null) {
            int viewWidth = v.getMeasuredWidth(); //getWidth() returns 0 since view is not yet processed
            // The comparison is strict, so a view that would exactly fill the row moves to the
            // next one. Example: mWidth 1048, 900 used, next view 200 gives 1100, so that view
            // starts a new row with width 200.
            if (currRowWidth + viewWidth < mWidth) {
                currRowWidth += viewWidth;
                if (v.getParent() == null) {
                    if (mRows.size() < currRowPos + 1) addNewRow();
                    mRows.get(currRowPos).addView(v);
                }
            } else {
                // The row index advances only when the current row already holds something, so an
                // over-wide first view does not leave an empty row before it.
                if (currRowWidth != 0) currRowPos++;
                currRowWidth = viewWidth;
                if (v.getParent() == null) {
                    addNewRow();
                    mRows.get(currRowPos).addView(v);
                }
            }
        }
    }

    /**
     * Rows are appended to mMainLayout and mRows in the same order, so a row's list index matches
     * its display position.
     */
    private void addNewRow() {
        LinearLayout row = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_floating_layout_row, null);
        mMainLayout.addView(row);
        mRows.add(row);
    }

    /**
     * The footer's row is not tracked, so removal is attempted on every row.
     */
    private void removeFooterView() {
        if (mRows.size() != 0 && mFooterView != null) {
            for (LinearLayout row : mRows) {
                row.removeView(mFooterView);
            }
        }
    }

    /**
     * The header is assumed to sit in row 0. After this runs there are no rows, so the next
     * invalidate starts again from row 0 using the views' stored measured widths.
     */
    private void removeAllFloatingViews() {
        removeFooterView();
        if (mRows.size() != 0) {
            if (mHeaderView != null) mRows.get(0).removeView(mHeaderView);
            for (LinearLayout row : mRows) {
                for (View v : mViews) {
                    row.removeView(v);
                }
                mMainLayout.removeView(row);
            }
            mRows = new ArrayList<>();
        }
    }

    /**
     * Without a listener, clicks neither toggle selection nor animate. The animation check runs
     * before the toggle, so it plays only when a view goes from unselected to selected. The footer
     * is never toggled.
     */
    @Override
    public void onClick(View v) {
        if (onFloatingLayoutClickListener != null){
            if (v == mHeaderView){
                startViewAnimation(v);
                v.setSelected(v.isSelected()?false:true);
                onFloatingLayoutClickListener.onFloatingHeaderClick(v);
            } else if (v == mFooterView){
                onFloatingLayoutClickListener.onFloatingFooterClick(v);
            } else {
                startViewAnimation(v);
                v.setSelected(v.isSelected()?false:true);
                onFloatingLayoutClickListener.onFloatingViewClick(getFloatingViewPosition(v), v);
            }
        }
    }

    public void startViewAnimation(View v){
        if (animationsEnabled && !v.isSelected()){
            v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.save_animation));
        }
    }

    /**
     * Views are matched by identity, and the method returns -1 for the header, the footer or any
     * view not in the list.
     */
    private int getFloatingViewPosition(View v){
        int pos = 0;
        for (View view : mViews){
            if (view==v) return pos;
            pos++;
        }
        return -1;
    }

}
