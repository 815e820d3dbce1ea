package com.elbedor.android.lib.ui.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

/**
 * The places of one list, each opening its place screen; the menu deletes the list, which ends
 * the screen with RESULT_LIST_DELETED and the list's name.
 */
public class MyListDetailsActivity extends ElbedorActivity {

    public static final int RESULT_LIST_DELETED = 1;
    private static final String EXTRA_LIST_ID = "EXTRA_LIST_ID";
    private static final String EXTRA_LIST_NAME = "EXTRA_LIST_NAME";

    private HubList list;
    private List<Place> places;

    /** The channel names the screen the list is opened from. */
    public static Intent getDefaultIntent(Context context, Long listId, String cameFrom) {
        return new Intent(context, MyListDetailsActivity.class).putExtra(EXTRA_LIST_ID, listId);
    }

    /** Tells of the list that the details screen deleted (its result's extras). */
    public static void showListDeletedSnackbar(Activity activity, Bundle extras) {
        Snackbar.make(activity.findViewById(android.R.id.content),
                activity.getString(R.string.list_deleted, extras.getString(EXTRA_LIST_NAME)), Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_list_details);
        ((ListView) findViewById(R.id.my_list_items)).setOnItemClickListener((parent, view, position, id) ->
                startActivity(PoiActivity.getDefaultIntent(this, places.get(position), null, null)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ContentResolver cr = getContentResolver();
        list = HubList.queryByLocalId(cr, getIntent().getLongExtra(EXTRA_LIST_ID, -1));
        if (list == null) {
            finish();
            return;
        }
        setTitle(list.getName());
        places = PlaceFactory.queryByList(cr, list.getId());
        ((ListView) findViewById(R.id.my_list_items)).setAdapter(new ArrayAdapter<Place>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, places) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Place place = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(place.getLocalizedName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(place.getDisplayCategoryName());
                return row;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete_list) {
            ContentResolver cr = getContentResolver();
            for (Place place : places) {
                list.removePlace(cr, place);
            }
            list.delete(cr);
            setResult(RESULT_LIST_DELETED, new Intent().putExtra(EXTRA_LIST_NAME, list.getName()));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
