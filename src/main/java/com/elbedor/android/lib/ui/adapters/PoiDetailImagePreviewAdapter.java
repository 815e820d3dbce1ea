/*
 * Feeds a fragment pager with one preview fragment per hub image. The fragment gets two image
 * URLs, the category image resource for the point of interest and its position in the list. For
 * both URLs the original image wins whenever it exists. Otherwise the small URL falls back to the
 * preview image and the large URL to the large image.
 */
package com.elbedor.android.lib.ui.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import androidx.legacy.app.FragmentPagerAdapter;

import com.elbedor.android.lib.hub.entities.HubImage;
import com.elbedor.android.lib.ui.fragments.PoiDetailImagePreviewFragment;

import java.util.ArrayList;

public class PoiDetailImagePreviewAdapter extends FragmentPagerAdapter {
    private ArrayList<HubImage> mImages;
    private int mCatImageResId;

    public PoiDetailImagePreviewAdapter(FragmentManager fm, ArrayList<HubImage> images, int catImageResId) {
        super(fm);
        this.mImages = images;
        this.mCatImageResId = catImageResId;
    }

    @Override
    public int getCount() {
        // A null list yields zero pages rather than an exception.
        return mImages != null ? mImages.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        HubImage itm = mImages.get(position);
        // For example, with no original URL, a preview "p" and a large "l", the fragment gets
        // urlSmall "p" and urlLarge "l"; with an original "o" both become "o".
        String urlSmall = itm.getUrlOriginal() != null ? itm.getUrlOriginal() : itm.getUrlPreview();
        String urlLarge = itm.getUrlOriginal() != null ? itm.getUrlOriginal() : itm.getUrlLarge();
        return PoiDetailImagePreviewFragment.newInstance(mCatImageResId, urlSmall, urlLarge, position);
    }

    public ArrayList<HubImage> getImages() {
        return mImages;
    }
}
