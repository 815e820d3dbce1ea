/*
 * Shows the hosting activity's images in a swipeable pager, opening at the position the activity
 * provides. getPagerPosition reports the page currently shown, so the host can read it back.
 */
package com.elbedor.android.lib.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.PoiDetailImagePagerActivity;
import com.elbedor.android.lib.ui.adapters.PoiDetailImagePagerAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;
import com.elbedor.android.lib.ui.views.TouchImageViewPager;

/** Image pager fragment */
public class PoiDetailImagePagerFragment extends UlmFragment
{
    private TouchImageViewPager mViewPager;
    private PoiDetailImagePagerAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_poi_detail_image_pager, container, false);
        mViewPager = (TouchImageViewPager) root.findViewById(R.id.pager);
        // Images and start position both come from the host, so this fragment works only inside
        // PoiDetailImagePagerActivity.
        mAdapter = new PoiDetailImagePagerAdapter(getActivity(), ((PoiDetailImagePagerActivity)getActivity()).getHubImages());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(((PoiDetailImagePagerActivity)getActivity()).getPosition());
        return root;
    }

    public int getPagerPosition()
    {
        // Returns 0 before onCreateView has created the pager.
        return mViewPager == null ? 0 : mViewPager.getCurrentItem();
    }

}
