/*
 * Shows the feedback story layout and closes itself when its feedback fragment reports it is done,
 * through the OnFeedbackFinishListener callback, which this activity answers by calling finish.
 */
package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.FeedbackStoryFragment;

public class FeedbackStoryActivity extends ElbedorActivity implements FeedbackStoryFragment.OnFeedbackFinishListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_story);
    }

    @Override
    public void onFinished() {
        finish();
    }
}
