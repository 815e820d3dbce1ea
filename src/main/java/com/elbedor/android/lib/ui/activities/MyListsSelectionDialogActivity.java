package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

import java.util.List;

/**
 * The user's lists to pick from (MyListsFragment) for what is done with a saved place: open the
 * list, copy or move the place to it, or take it out of the lists ticked (menu "unsave").
 */
public class MyListsSelectionDialogActivity extends ElbedorActivity {

    public enum PlaceListAction {
        NO_ACTION, UNSAVE, GOTO_LIST, COPY, MOVE_TO, MOVE_TO_SELECT_ONLY, COPY_TO_MULTI, MOVE_TO_MULTI
    }

    private static final String EXTRA_ACTION = "EXTRA_ACTION";
    private static final String EXTRA_PLACE = "EXTRA_PLACE";
    private static final String EXTRA_PLACES = "EXTRA_PLACES";
    private static final String EXTRA_SOURCE_LIST_ID = "EXTRA_SOURCE_LIST_ID";
    private static final String EXTRA_CAME_FROM = "EXTRA_CAME_FROM";

    private static Intent getIntent(Context context, PlaceListAction action, Place place, String cameFrom) {
        return new Intent(context, MyListsSelectionDialogActivity.class)
                .putExtra(EXTRA_ACTION, action)
                .putExtra(EXTRA_PLACE, place)
                .putExtra(EXTRA_CAME_FROM, cameFrom);
    }

    public static Intent getGoToListIntent(Context context, Place place, String cameFrom) {
        return getIntent(context, PlaceListAction.GOTO_LIST, place, cameFrom);
    }

    public static Intent getCopyToListIntent(Context context, Place place, String cameFrom) {
        return getIntent(context, PlaceListAction.COPY, place, cameFrom);
    }

    public static Intent getUnsaveIntent(Context context, Place place, String cameFrom) {
        return getIntent(context, PlaceListAction.UNSAVE, place, cameFrom);
    }

    public static Intent getMoveToListIntent(Context context, Place place, String cameFrom) {
        return getIntent(context, PlaceListAction.MOVE_TO, place, cameFrom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_lists_selection);
        setTitle(R.string.my_lists_dialog_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getAction() == PlaceListAction.UNSAVE) {
            getMenuInflater().inflate(R.menu.only_unsave, menu);
        }
        return true;
    }

    public PlaceListAction getAction() {
        return (PlaceListAction) getIntent().getSerializableExtra(EXTRA_ACTION);
    }

    public Place getPlace() {
        return getIntent().getParcelableExtra(EXTRA_PLACE);
    }

    public List<Place> getPlaces() {
        return getIntent().getParcelableArrayListExtra(EXTRA_PLACES);
    }

    public Long getSourceListId() {
        return (Long) getIntent().getSerializableExtra(EXTRA_SOURCE_LIST_ID);
    }

    public String getCameFrom() {
        return getIntent().getStringExtra(EXTRA_CAME_FROM);
    }
}
