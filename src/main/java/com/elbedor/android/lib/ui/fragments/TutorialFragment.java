/*
 * Shows a three-page tutorial. A ViewPager handles the swiping, while this fragment mirrors the
 * current page into a separate image, a description, page indicator dots and a highlight overlay
 * for each page. init looks up the views and fills parallel arrays indexed by page, and it must
 * run before the pager adapter is built because it sets TUTORIAL_NUMBER. curPosition is shared by
 * the page listener and the back and next buttons. Those buttons only move the pager, and the
 * listener then updates everything else.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;
import com.elbedor.android.lib.ui.adapters.TutorialPagerAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverStoryFragment;

public class TutorialFragment extends DiscoverStoryFragment {

    /**
     * Image alphas on the 0 to 255 scale, for the current page's dot and for the other dots.
     */
    private final int PAGE_ON_ALPHA = 255;
    private final int PAGE_OFF_ALPHA = 128;

    private Context mContext;
    private ViewPager vpTutorial;
    private ImageView ivRepresent, btnBack, btnNext;
    private TextView tvDescription;
    private RelativeLayout[] highlights;
    private Toolbar contentToolbar;
    private int[] represents, descriptions;
    private ImageView[] indicators;
    private Animation fadeIn;
    /**
     * 0 until init sets it to the number of indicators, which is 3. The adapter and the back/next
     * visibility logic both read it afterwards.
     */
    int TUTORIAL_NUMBER = 0;

    private View mRootView;

    //Checking current position in Viewpager.
    private int curPosition = 0;

    public TutorialFragment() {
    }

    /**
     * The arguments are built by the superclass helper getArguments.
     */
    public static TutorialFragment newInstance(long discoverInfoId, int position) {
        TutorialFragment tutorialFragment = new TutorialFragment();
        tutorialFragment.setArguments(getArguments(discoverInfoId, position));
        return tutorialFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_tutorial, null);
        contentToolbar = (Toolbar) mRootView.findViewById(R.id.discover_content_toolbar);

        ((DiscoverActivity) mContext).setNavigationIcon(contentToolbar);
        contentToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DiscoverActivity) mContext).navigateAction(contentToolbar);
            }
        });
        // Must come before the adapter is created so the adapter gets the real page count instead
        // of 0.
        init();
        TutorialPagerAdapter mAdapter = new TutorialPagerAdapter(getActivity(), TUTORIAL_NUMBER);
        vpTutorial.setAdapter(mAdapter);
        vpTutorial.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // With 3 pages, page 0 shows only next, page 2 shows only back, and page 1 shows
                // both.
                if (position == 0) {
                    btnBack.setVisibility(View.GONE);
                    btnNext.setVisibility(View.VISIBLE);
                } else if (position == TUTORIAL_NUMBER - 1) {
                    btnBack.setVisibility(View.VISIBLE);
                    btnNext.setVisibility(View.GONE);
                } else {
                    btnBack.setVisibility(View.VISIBLE);
                    btnNext.setVisibility(View.VISIBLE);
                }
                curPosition = position;
                // Clears every highlight and dims every dot before the selected page is
                // highlighted. The page index must stay below 3, because all four arrays have that
                // length.
                for (int i = 0; i < indicators.length; i++) {
                    highlights[i].clearAnimation();
                    highlights[i].setVisibility(View.GONE);
                    indicators[i].setImageAlpha(PAGE_OFF_ALPHA);
                }
                ivRepresent.setImageResource(represents[curPosition]);
                tvDescription.setText(getResources().getString(descriptions[curPosition]));
                indicators[curPosition].setImageAlpha(PAGE_ON_ALPHA);
                // The fade-in is attached and started again each time, so the highlight fades in
                // on every page change.
                highlights[curPosition].setAnimation(fadeIn);
                highlights[curPosition].setVisibility(View.VISIBLE);
                highlights[curPosition].startAnimation(fadeIn);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The highlight is hidden while the user drags and shown again when the pager
                // settles. If the page changed, onPageSelected has already moved curPosition.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    highlights[curPosition].setVisibility(View.INVISIBLE);
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    highlights[curPosition].setVisibility(View.VISIBLE);
                }
            }
        });
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Asks the system to send window insets again so the new view hierarchy can apply them.
        ViewCompat.requestApplyInsets(mRootView);
    }

    private void init() {
        fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.tutorial_fade_in);
        vpTutorial = (ViewPager) mRootView.findViewById(R.id.vp_tutorial);
        ivRepresent = (ImageView) mRootView.findViewById(R.id.iv_tutorial_represent);
        tvDescription = (TextView) mRootView.findViewById(R.id.tv_tutorial_description);
        btnBack = (ImageView) mRootView.findViewById(R.id.iv_tutorial_back);
        btnNext = (ImageView) mRootView.findViewById(R.id.iv_tutorial_next);

        RelativeLayout ivHighlight1 = (RelativeLayout) mRootView.findViewById(R.id.iv_tutorial_highlight_1);
        RelativeLayout ivHighlight2 = (RelativeLayout) mRootView.findViewById(R.id.iv_tutorial_highlight_2);
        RelativeLayout ivHighlight3 = (RelativeLayout) mRootView.findViewById(R.id.iv_tutorial_highlight_3);

        ImageView indicator1 = (ImageView) mRootView.findViewById(R.id.iv_tutorial_page_1);
        ImageView indicator2 = (ImageView) mRootView.findViewById(R.id.iv_tutorial_page_2);
        ImageView indicator3 = (ImageView) mRootView.findViewById(R.id.iv_tutorial_page_3);

        btnBack.setVisibility(View.GONE);

        // The four arrays are parallel: index i holds page i's highlight, image, description and
        // indicator.
        highlights = new RelativeLayout[]{ivHighlight1, ivHighlight2, ivHighlight3};
        represents = new int[]{R.drawable.ic_settings, R.drawable.ic_delete, R.drawable.ic_save};
        descriptions = new int[]{R.string.discover_tutorial_description_01, R.string.discover_tutorial_description_03,
                R.string.discover_tutorial_description_04};
        indicators = new ImageView[]{indicator1, indicator2, indicator3};

        TUTORIAL_NUMBER = indicators.length;
        for (int i = 0; i < TUTORIAL_NUMBER; i++) {
            indicators[i].setImageAlpha(PAGE_OFF_ALPHA);
        }

        // The initial page 0 is set up by hand, because adding the listener does not fire
        // onPageSelected for the page already shown.
        highlights[curPosition].setVisibility(View.VISIBLE);
        highlights[curPosition].startAnimation(fadeIn);
        ivRepresent.setImageResource(represents[curPosition]);
        tvDescription.setText(getResources().getString(descriptions[curPosition]));
        indicators[curPosition].setImageAlpha(PAGE_ON_ALPHA);

        btnBack.setOnClickListener(click);
        btnNext.setOnClickListener(click);
    }

    /**
     * One handler for both buttons, told apart by view id.
     */
    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int i = view.getId();
            if (i == R.id.iv_tutorial_back) {
                if (curPosition > 0) {
                    // setCurrentItem fires onPageSelected, which updates curPosition and the
                    // visible state.
                    vpTutorial.setCurrentItem(curPosition - 1);
                }
            } else if (i == R.id.iv_tutorial_next) {
                if (curPosition < TUTORIAL_NUMBER) {
                    vpTutorial.setCurrentItem(curPosition + 1);
                }
            }
        }
    };

}
