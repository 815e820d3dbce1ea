/*
 * Adds nothing to AppLaunchActivity; every behaviour of this activity is inherited.
 */
package com.elbedor.android.citymaps2go;

import com.elbedor.android.lib.activities.AppLaunchActivity;

public class MainActivity extends AppLaunchActivity {

}
