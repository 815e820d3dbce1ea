package com.elbedor.android.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Empty activity that adds nothing to Activity.
 */
public class Main extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
