package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * The user's lists (MyListsFragment) under a bar that opens the sort order; a list opens its
 * details, and a list deleted there is told of in a snackbar here.
 */
public class MyListsActivity extends ElbedorActivity {

    /** MyListsFragment opens a list's details with this request. */
    private static final int REQUEST_LIST_DETAILS = 112;

    public static Intent getDefaultIntent(Context context) {
        return new Intent(context, MyListsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_lists);
        setTitle(R.string.my_lists_title);
        findViewById(R.id.btn_sort_by).setOnClickListener(v -> startActivity(new Intent(this, SortByActivity.class)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LIST_DETAILS && resultCode == MyListDetailsActivity.RESULT_LIST_DELETED) {
            MyListDetailsActivity.showListDeletedSnackbar(this, data.getExtras());
        }
    }
}
