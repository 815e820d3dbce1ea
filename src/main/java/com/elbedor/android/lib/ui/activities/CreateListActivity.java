package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * Names and saves a new list (CreateListFragment, with names suggested for the place it is made
 * for); the result holds the list's id.
 */
public class CreateListActivity extends ElbedorActivity {

    private static final String EXTRA_PLACE = "EXTRA_PLACE";
    private static final String EXTRA_CHANNEL = "EXTRA_CHANNEL";

    public static Intent getDefaultIntent(Context context, Place place, HubMessage message, String channel) {
        return new Intent(context, CreateListActivity.class)
                .putExtra(EXTRA_PLACE, place)
                .putExtra(AddToListActivity.EXTRA_MESSAGE_ID, message != null ? message.getId() : null)
                .putExtra(EXTRA_CHANNEL, channel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.only_save, menu);
        return true;
    }

    public Place getPlace() {
        return getIntent().getParcelableExtra(EXTRA_PLACE);
    }

    public HubMessage getMessage() {
        return AddToListActivity.getMessage(this, getIntent());
    }

    public String getListCreationChannel() {
        return getIntent().getStringExtra(EXTRA_CHANNEL);
    }
}
