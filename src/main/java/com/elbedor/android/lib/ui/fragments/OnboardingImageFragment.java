/*
 * One onboarding page that shows an image resource and a line of text set in a handwritten font
 * from the app assets. The values travel in the fragment arguments, which onCreate reads back into
 * fields for onCreateView.
 */
package com.elbedor.android.lib.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

public class OnboardingImageFragment extends ElbedorFragment {
    /**
     * These keys are shared by the constructor that writes the arguments and onCreate, which reads
     * them.
     */
    private static final String EXTRA_IMAGE_RES = "EXTRA_IMAGE_RES";
    private static final String EXTRA_ONBOARDING_TEXT = "EXTRA_ONBOARDING_TEXT";

    private int mImageRes;
    private String mOnboardingText;

    /** The system recreates the fragment with this, from the arguments it kept. */
    public OnboardingImageFragment() {
    }

    /**
     * The values go into the arguments rather than straight into fields, so they survive
     * recreation through the no-argument constructor.
     */
    public OnboardingImageFragment(int imageRes, String onboardingText) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_IMAGE_RES, imageRes);
        args.putString(EXTRA_ONBOARDING_TEXT, onboardingText);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key yields 0 for the image and null for the text.
        mImageRes = getArguments().getInt(EXTRA_IMAGE_RES);
        mOnboardingText = getArguments().getString(EXTRA_ONBOARDING_TEXT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout containing an image and a text.
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_onboarding_image, container, false);

        // Show the onboarding image and text.
        ((ImageView) rootView.findViewById(R.id.onboardingImage)).setImageResource(mImageRes);
        TextView onboardingText = (TextView) rootView.findViewById(R.id.onboardingText);
        onboardingText.setText(mOnboardingText);

        // Set font
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/jrHand.ttf");
        // createFromAsset reads the font file on every onCreateView call and throws if the asset
        // path does not exist.
        onboardingText.setTypeface(tf);

        return rootView;
    }

}
