/*
 * Pages through a list of hub images as zoomable full-screen views. Each page creates its own
 * TouchImageView and queues a Volley ImageRequest on the application request queue. The bitmap is
 * set on that view when the response arrives. The display size read once in the constructor caps
 * the decoded bitmap size. Pages are keyed by the view itself, so isViewFromObject only needs an
 * identity check.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import androidx.viewpager.widget.PagerAdapter;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.entities.HubImage;
import com.elbedor.android.lib.ui.views.TouchImageView;

import java.util.ArrayList;

public class PoiDetailImagePagerAdapter extends PagerAdapter {

    private ArrayList<HubImage> mImages;
    private Context ctx;
    private Point displaySize;

    /**
     * The default display's size is taken once and used by every request as the maximum width and
     * height for decoding.
     */
    public PoiDetailImagePagerAdapter( Context ctx, ArrayList<HubImage> images ) {
        Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        displaySize = new Point();
        display.getSize(displaySize);
        this.ctx = ctx;
        this.mImages = images;
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public View instantiateItem( ViewGroup container, int position ) {
        // A new view is built for every page rather than reused, and the listeners below capture
        // it so the response lands on the right page.
        final TouchImageView img = new TouchImageView(ctx);
        Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {

            @Override
            public void onResponse( Bitmap bitmap ) {
                img.setImageBitmap(bitmap);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse( VolleyError volleyError ) {
                // On failure the page stays blank and only the error is logged.
                Logger.e("PoiDetailImagePagerAdapter.instantiateItem", volleyError);
            }
        };

        // Prefer the large image, fall back to the original one.
        HubImage itm = mImages.get(position);
        String s = itm.getUrlLarge() != null ? itm.getUrlLarge() : itm.getUrlOriginal();

        // With the display size as limits, Volley scales the decoded bitmap down to fit the screen
        // while keeping its aspect ratio.
        ImageRequest imgRequest = new ImageRequest(s, listener, displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888,
                errorListener);

        CityMaps2GoApplication.get().getRequestQueue().add(imgRequest);
        // The view is added to the container at once and filled later, because the request
        // completes asynchronously.
        container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Returning the view as the page key is what lets destroyItem cast it back to a View and
        // isViewFromObject compare by identity.
        return img;
    }

    @Override
    public void destroyItem( ViewGroup container, int position, Object object ) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject( View view, Object object ) {
        return view == object;
    }
}
