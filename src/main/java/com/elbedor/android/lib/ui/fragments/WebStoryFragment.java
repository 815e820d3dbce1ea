/*
 * Builds a story screen from the message supplied by the supertype, with a two-tab pager: tab 0
 * lists places for the message's unique ids, and tab 1 shows the article page. The root view's tag
 * chooses the layout. A null tag gives the portrait set-up, with a collapsing app bar, cover
 * image, URL host and location. A tagged root gives a landscape toolbar with title and subtitle.
 * The host must be a DiscoverActivity that implements OnAppBarLayoutOffsetChanged. The expand
 * button and app-bar offset changes share isWebViewExpanded and isExpanded, which keep the icon,
 * the tab strip and the host callback in step.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import com.google.android.material.appbar.AppBarLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverStoryFragment;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.views.WebStoryTabLayout;
import com.elbedor.android.lib.ui.views.WebStoryViewPager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class WebStoryFragment extends DiscoverStoryFragment implements AppBarLayout.OnOffsetChangedListener {

    private View mRootView;
    private ImageView ivCover,ivExpandBtn;
    private Toolbar contentToolbar;
    private RelativeLayout rlExpandView;
    private WebStoryViewPager vpWebstory;
    private WebStoryTabLayout tlWebstory;
    private Context mContext;
    /**
     * isWebViewExpanded is true after the expand button has collapsed the app bar. isExpanded is
     * the last app-bar state reported to the host and starts true.
     */
    private boolean isWebViewExpanded=false,isExpanded = true;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private OnAppBarLayoutOffsetChanged onAppBarLayoutOffsetChanged;
    private WebStoryPagerAdapter adapter;
    private WebStoryPoisFragment webStoryPoisFragment;
    private WebStoryArticleFragment webStoryArticleFragment;
    /**
     * Quantity used in the title of tab 0; it stays 0 when the message has no unique ids.
     */
    private int placeCount=0;

    /*
     *  Get instance of WebStory Fragment by passing news 'id' and 'position' from list
     * @params messageId
     * @params position
     *
     * */
    public static WebStoryFragment newInstance(long messageId, int position) {

        WebStoryFragment f = new WebStoryFragment();

        // Supply index input as an argument.
        Bundle args = getArguments(messageId, position);
        f.setArguments(args);


        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_webstory,
                null);

        init();

        // The two layout variants are told apart only by the root tag: null selects portrait,
        // anything else selects landscape.
        if(mRootView.getTag()==null) {
            portraitInit();
        }else {
            landscapeInit();
        }

        ((DiscoverActivity)mContext).setNavigationIcon(contentToolbar);
        contentToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DiscoverActivity)mContext).navigateAction(contentToolbar);
            }
        });

        // Both child fragments are created again on each view creation, and the pager adapter
        // hands out these instances.
        webStoryPoisFragment = WebStoryPoisFragment.newInstance(message.getUniqueIds());
        webStoryArticleFragment = WebStoryArticleFragment.newInstance(message.getUrl());
        ArrayList<Long> uniqueIds = message.getUniqueIds();

        if(uniqueIds!=null) {
            // With ids, both tabs stay usable and the pager opens on tab 0.
            placeCount = uniqueIds.size();
            vpWebstory.setOffscreenPageLimit(2);
            adapter = new WebStoryPagerAdapter(getChildFragmentManager());
            vpWebstory.setAdapter(adapter);
            tlWebstory.setupWithViewPager(vpWebstory);
        }else {
            // Without ids, the pager opens on the article tab, tab 0 gets a disabled-looking
            // custom view, and setPagingEnabled(false) is called on both custom views.
            vpWebstory.setOffscreenPageLimit(1);
            adapter = new WebStoryPagerAdapter(getChildFragmentManager());
            vpWebstory.setAdapter(adapter);
            vpWebstory.setCurrentItem(1);
            tlWebstory.setupWithViewPager(vpWebstory);
            tlWebstory.getTabAt(0).setCustomView(R.layout.disabled_tab_view);
            vpWebstory.setPagingEnabled(false);
            tlWebstory.setPagingEnabled(false);
        }


        return mRootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        try {
            // Fails at attach time when the host lacks the callback, rather than later at the
            // first offset change.
            onAppBarLayoutOffsetChanged = (OnAppBarLayoutOffsetChanged) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnAppBarLayoutOffsetChanged");
        }
    }

    /**
     * Returns the fragments held in fields instead of building new ones, which lets
     * onActivityResult compare getItem's result by identity.
     */
    public class WebStoryPagerAdapter extends FragmentStatePagerAdapter {

        WebStoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Only positions 0 and 1 map to a fragment; any other position returns null, and
            // getCount keeps the pager to those two.
            ElbedorFragment f =null;
            switch (position){
                case 0:
                    f = webStoryPoisFragment;
                    break;
                case 1:
                    f = webStoryArticleFragment;
                    break;
            }
            return f;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            String title="";
            switch (position){
                case 0:
                    // Example: placeCount 3 selects the plural form for 3 and formats 3 into it;
                    // with no ids the count is 0.
                    title = getResources().getQuantityString(R.plurals.discover_webstory_places,placeCount,placeCount);
                    break;
                case 1:
                    title = getResources().getString(R.string.discover_webstory_view_article);
                    break;
            }
            return title;
        }
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewCompat.requestApplyInsets(mRootView);
    }

    /*
    * Get the HubTag from Message
    * @params message
    *
    * return String
    * */
    private String getLocationString(HubMessage message) {
        // Looks up the message's first destination tag through the content resolver and returns
        // its name, or null when there is no tag.
        HubTag destinationTag = message.getFirstDesinationTag(mContext.getContentResolver());
        String location=null;
        if(destinationTag!=null){
            location = destinationTag.getName();
        }
        return location;
    }

    /*
    * Initailize all properties
    *
    * */
    private void init() {
        contentToolbar= (Toolbar) mRootView.findViewById(R.id.discover_content_toolbar);
        vpWebstory = (WebStoryViewPager) mRootView.findViewById(R.id.vp_webstory);
        tlWebstory = (WebStoryTabLayout) mRootView.findViewById(R.id.tl_webstory);
        rlExpandView= (RelativeLayout) mRootView.findViewById(R.id.rl_expand_view);
        TextView tvUrlExpand = (TextView) mRootView.findViewById(R.id.tv_expand_view_url);
        ivExpandBtn= (ImageView) mRootView.findViewById(R.id.iv_expand_btn);


        // Shows only the host of the message URL; see getUrlString.
        tvUrlExpand.setText(getUrlString());

        vpWebstory.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The tab strip is shown again on every page change, because the expand button may
                // have hidden it.
                tlWebstory.setVisibility(View.VISIBLE);
                switch (position){
                    case 0:
                        // The expand bar is shown only on the article page.
                        rlExpandView.setVisibility(View.GONE);
                        break;

                    case 1:
                        rlExpandView.setVisibility(View.VISIBLE);
                        break;
                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /*
    * Toolbar tab will set
    *
    * */
    private void landscapeInit() {
        contentToolbar.setSubtitleTextColor(Color.parseColor("#ff0000"));
        contentToolbar.setTitle(message.getTitle());
        contentToolbar.setSubtitle(message.getSubTitle());

        ivExpandBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In landscape, the button only toggles the tab strip; the app bar is not touched.
                if(tlWebstory.getVisibility()==View.VISIBLE)
                    tlWebstory.setVisibility(View.GONE);
                else
                    tlWebstory.setVisibility(View.VISIBLE);
            }
        });

    }

    /*
    * Portrait screen design  will set
    *
    * */
    private void portraitInit() {

        TextView tvUrl =(TextView)mRootView.findViewById(R.id.tv_webstory_top_view_places_url);
        TextView tvLocation =(TextView)mRootView.findViewById(R.id.tv_webstory_top_view_location);
        ivCover =(ImageView) mRootView.findViewById(R.id.iv_webstory_cover);

        coordinatorLayout = (CoordinatorLayout)  mRootView.findViewById(R.id.cl_container);
        appBarLayout = (AppBarLayout) mRootView.findViewById(R.id.webstory_app_bar_layout);

        appBarLayout.addOnOffsetChangedListener(this);

        fetchCoverImage(message.getBgImageUrl());

        tvUrl.setText(getUrlString());
        tvLocation.setText(getLocationString(message));


        ivExpandBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is flipped first. True collapses the app bar and hides the tabs, and
                // false expands the bar and shows them again.
                isWebViewExpanded = !isWebViewExpanded;
                if(isWebViewExpanded)
                    collapseToolbar();
                else
                    expandToolbar();

                setExpandedIcon();
                tlWebstory.setVisibility(isWebViewExpanded?View.GONE:View.VISIBLE);
            }

        });

    }

    /*
    *
    * Get the host of url fron message
    *
    * */
    private String getUrlString() {

        // Keeps only the host part of the URL, and falls back to the full string when URL parsing
        // throws MalformedURLException.
        String strUrl= message.getUrl();
        try{
            URL url = new URL(strUrl);
            strUrl = url.getHost();
        }
        catch(MalformedURLException m) {
            strUrl = message.getUrl();
        }
        return strUrl;
    }

    private void fetchCoverImage(String url) {
        Logger.v("WebStoryFragment", url);
        ElbedorImageLoader.getInstance().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader can call back immediately with no bitmap while the request
                // is pending; the null check skips that call. ivCover is set only by portraitInit.
                if (ivCover != null && response.getBitmap() != null) {
                    ivCover.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.v("WebStoryFragment", "Image error");
            }
        });
    }


    public void collapseToolbar() {
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) p.getBehavior();

        if (behavior != null) {

            // Drives the app bar's behavior as if a vertical fling of 10000 had occurred, moving
            // the bar to its collapsed end; nothing happens when the bar has no behavior.
            behavior.onNestedFling(coordinatorLayout, appBarLayout, null, 0, 10000, true);
        }
    }

    public void expandToolbar() {
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) p.getBehavior();

        if (behavior != null) {

            // A velocity of -10000 moves the bar toward its expanded end.
            behavior.onNestedFling(coordinatorLayout, appBarLayout, null, 0, -10000, false);
        }
    }

    private void setExpandedIcon(){

        // Shows the icon matching isWebViewExpanded. It is called after every change to that flag
        // so the icon never shows a stale state.
        if(isWebViewExpanded){
            ivExpandBtn.setImageResource(R.drawable.ic_expand);
        }else {
            ivExpandBtn.setImageResource(R.drawable.ic_retract);
        }

    }



    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

        // Example: total scroll range 300 and verticalOffset -300 give currentPosition 300 and
        // space 0, so the bar counts as collapsed. An offset of -270 gives space 30, and 30 > 20
        // counts as expanded again.
        int currentPosition = 0 - verticalOffset;
        int space = appBarLayout.getTotalScrollRange() - currentPosition;
        if (isExpanded) {
            if (space == 0) {
                //TollbarCard  Hide state
                isExpanded = false;
                onAppBarLayoutOffsetChanged.onOffsetState(false);

            }
        } else {
            // The 20-pixel margin means a small drag back from fully collapsed does not flip the
            // state at once.
            if (space > 20) {
                //TollbarCard  Expand state
                isExpanded = true;
                // Reopening the bar by dragging resets the expand-button state, so the icon and
                // tab strip match an expanded bar.
                isWebViewExpanded = false;
                setExpandedIcon();
                onAppBarLayoutOffsetChanged.onOffsetState(true);
                tlWebstory.setVisibility(View.VISIBLE);
            }
        }
    }




    public interface OnAppBarLayoutOffsetChanged{
        /**
         * isVisible is false when the app bar has fully collapsed and true when it has reopened
         * past the margin.
         */
        void onOffsetState(boolean isVisible);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only while the places tab is the current page.
        if(webStoryPoisFragment!=null && adapter.getItem(vpWebstory.getCurrentItem())==webStoryPoisFragment)
            webStoryPoisFragment.onActivityResult(requestCode, resultCode, data);

    }

}
