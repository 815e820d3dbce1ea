/*
 * Shows the web story screen and measures how long it stays open. When it finishes, it returns
 * that reading time in milliseconds as the reading_time extra of a RESULT_OK result.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

public class WebStoryActivity extends ElbedorActivity {

    long openTime = 0;
    long closeTime = 0;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webstory);

        // Runs again if the activity is recreated, restarting the timer, because openTime is not
        // kept in saved state.
        openTime = System.currentTimeMillis();



        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void finish() {
        closeTime = System.currentTimeMillis();

        Intent intent = new Intent();

        // For example, opening at 1000 and finishing at 61000 gives a reading_time of 60000 ms.
        intent.putExtra("reading_time",closeTime-openTime);
        intent.putExtra("first_save_time","will see how it would be developed");
        intent.putExtra("number_of_save","this one also");
        setResult(RESULT_OK, intent);
        super.finish();
    }






}
