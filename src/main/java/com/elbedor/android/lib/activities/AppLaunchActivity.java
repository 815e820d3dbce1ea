/*
 * Runs app setup in the background behind a blocking spinner, then either shows a storage error or
 * moves on to the map screens. onCreate applies the theme and calls the parent's two-argument
 * onCreate before launchSetup, which shows the dialog and starts SetupAppTask. Its doInBackground
 * calls setupApp off the main thread. Back on the main thread, onPostExecute closes the dialog and
 * picks the next step from the result and the map mode.
 */
package com.elbedor.android.lib.activities;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.NotificationHelper;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.exceptions.ExternalStorageMissingException;
import com.elbedor.android.lib.exceptions.ExternalStorageWriteException;
import com.elbedor.android.lib.exceptions.SetupFailed;
import com.elbedor.android.lib.maps.MapProvider;

public class AppLaunchActivity extends LaunchActivity {
    private ProgressDialog dialog;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.v("AppLaunchActivity.onCreate");
        setMyTheme();
        super.onCreate(savedInstanceState, false); // dont finish startup, we have to wait for the background task to complete
        launchSetup();
    }

    private void launchSetup() {
        Logger.v("AppLaunchActivity.launchSetup");
        // The dialog is indeterminate and is kept in the field so onPostExecute can close it.
        dialog = ProgressDialog.show(AppLaunchActivity.this, "", getResources().getString(R.string.loading_please_wait), true);
        new SetupAppTask().execute(null, null, null);
    }

    private class Result {
        public boolean isExternalStorageMissing = false;
    }

    private class SetupAppTask extends AsyncTask<Object, Object, Result> {

        @Override
        protected Result doInBackground(Object... params) {
            Logger.v("AppLaunchActivity.SetupAppTask.doInBackground");
            Result result = new Result();
            try {
                setupApp(getApplicationContext());
            } catch (ExternalStorageMissingException | SetupFailed | ExternalStorageWriteException e) {
                result.isExternalStorageMissing = true;
            }
            return result;
        }

        protected void onPostExecute(Result result) {
            Logger.v("AppLaunchActivity.SetupAppTask.onPostExecute");
            try {
                dialog.cancel();
            } catch(IllegalArgumentException e) {
                // If closing the dialog throws, the task stops here with no error shown and no
                // next screen opened.
                return;
            }

            if (result.isExternalStorageMissing) {
                NotificationHelper.showErrorAndFinish(getString(R.string.external_storage_error), AppLaunchActivity.this);
            } else {
                setupBilling();
                MapProvider mapProvider = MapProvider.getInstance();
                // With multi map mode off the map assets are checked; with it on the city maps
                // screen opens directly.
                if(!mapProvider.isMultiMapMode()) {
                    Logger.d("AppLaunchActivity.SetupAppTask.onPostExecute", "do check multi map assets");
                    checkMultiMapAssets();
                } else {
                    Logger.d("AppLaunchActivity.SetupAppTask.onPostExecute", "launch citymaps");
                    launchCityMaps();
                }
            }
        }
    }
}
