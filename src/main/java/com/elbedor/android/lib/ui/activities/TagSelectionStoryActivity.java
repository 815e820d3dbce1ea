/*
 * Shows the interest tag selector with an up button and remembers whether the user picked any tag.
 * On up-navigation it returns RESULT_OK and shows a confirmation toast only if a tag was picked.
 */
package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.entities.HubUserTag;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.TagSelectorFragment;
import com.elbedor.android.lib.ui.interfaces.OnTagSelectedListener;

public class TagSelectionStoryActivity extends ElbedorActivity implements OnTagSelectedListener {

    /**
     * Set by tagSelected and never reset, so a single pick is enough to trigger the toast on exit.
     */
    private boolean hasSelectedTag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tagselection);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The fragment comes from the inflated layout, so this lookup relies on setContentView
        // having run first.
        TagSelectorFragment tagSelector = (TagSelectorFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_tagselection);
        tagSelector.setOnTagSelectedListener(this);
        tagSelector.setSource(HubUserTag.UserTagUpdateSource.InterestSelectionScreen);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // RESULT_OK is sent whether or not a tag was chosen; the toast is the only difference.
            setResult(RESULT_OK);
            if (hasSelectedTag) {
                Toast toast = Toast.makeText(this, getResources().getString(R.string.interest_selected), Toast.LENGTH_LONG );
                toast.show();
            }
            finish();
        }

        // Returning true for every item marks all menu selections as consumed, not just home.
        return true;
    }

    @Override
    public void tagSelected(HubTag tag) {
        hasSelectedTag = true;
    }

    @Override
    public void tagSelectionFinished() {

    }
}
