/*
 * A discover-story page that, on first creation, opens an email app chooser prefilled with a
 * feedback subject and text, and tells the hosting activity it is done once the chooser returns.
 * The host must implement OnFeedbackFinishListener, which onAttach stores and onActivityResult
 * calls.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverStoryFragment;

public class FeedbackStoryFragment extends DiscoverStoryFragment {
    public interface OnFeedbackFinishListener {
        void onFinished();
    }

    private OnFeedbackFinishListener onFeedbackFinishListener;

    public FeedbackStoryFragment() {
        // Required empty public constructor
    }

    public static FeedbackStoryFragment newInstance(long storyId, int page) {
        FeedbackStoryFragment fragment = new FeedbackStoryFragment();
        // This getArguments is the two-argument helper from DiscoverStoryFragment, not
        // Fragment.getArguments(); the framework keeps the bundle it returns when the fragment is
        // recreated.
        fragment.setArguments(getArguments(storyId, page));
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The chooser is started in onCreate only on first creation, not after recreation.
        if (savedInstanceState == null) {
            // ACTION_SENDTO with a mailto URI limits the choices to apps that handle mailto links.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@discover.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.discover_feedback_subject));
            intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.discover_feedback_text));
            startActivityForResult(Intent.createChooser(intent, "Email"), 1000);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback_story, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            onFeedbackFinishListener = (OnFeedbackFinishListener) context;
        } catch (ClassCastException e) {
            // Rethrown with the context named, so a host without the interface fails at attach
            // time rather than when the first result arrives.
            throw new ClassCastException(context.toString() + " must implement OnFeedbackFinishListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Called for any request code and result code, so cancelling the chooser finishes the page
        // just as sending does.
        onFeedbackFinishListener.onFinished();
    }
}
