/*
 * Pages through a fixed number of tutorial screens, each an inflated view showing a phone picture,
 * with a different save picture on the last page. The page view itself is the pager's key object,
 * which is why isViewFromObject compares by identity.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import androidx.viewpager.widget.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elbedor.android.lib.R;

public class TutorialPagerAdapter extends PagerAdapter {
    Context mContext;
    int pageNumber = 0;

    public TutorialPagerAdapter(Context context, int pageNumber) {
        mContext = context;
        this.pageNumber = pageNumber;
    }

    @Override
    public int getCount() {
        return pageNumber;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View tutorialView = inflater.inflate(R.layout.item_tutorial, null);
        ImageView ivTutorialImage = (ImageView) tutorialView.findViewById(R.id.iv_tutorial_image);

        // Change for last tutorial page
        if (position == pageNumber - 1) {
            ivTutorialImage.setImageResource(R.drawable.ic_tutorial_save_phone);
        } else {
            ivTutorialImage.setImageResource(R.drawable.ic_tutorial_phone);
        }

        // The pager expects instantiateItem to add the view to the container; destroyItem later
        // removes the same object.
        container.addView(tutorialView);

        return tutorialView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

}
