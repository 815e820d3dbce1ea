package com.elbedor.android.lib.activities;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.NotificationHelper;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.db.LocalDataContract;
import com.elbedor.android.lib.db.LocalDataProvider;

import java.util.Locale;

/**
 * Shows one user pin, the one whose content URI is the data of the activity's intent: its name
 * and its place as latitude and longitude.
 */
public class ViewUserPinFragment extends ElbedorFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// the pin's two text rows; their ids are those that onActivityCreated fills
		final LinearLayout root = new LinearLayout(inflater.getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		final int padding = (int) (12 * getResources().getDisplayMetrics().density);
		root.setPadding(padding, padding, padding, padding);
		final TextView name = new TextView(inflater.getContext());
		name.setId(R.id.viewuserpin_name);
		name.setTextSize(22);
		root.addView(name);
		final TextView place = new TextView(inflater.getContext());
		place.setId(R.id.viewuserpin_place);
		root.addView(place);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Uri uri = getActivity().getIntent().getData();
		Cursor c = null;
		if (uri != null) {
			c = getActivity().getContentResolver().query(uri, LocalDataProvider.DEFAULT_USERPIN_PROJECTION, null, null, null);
		}
		try {
			if (c == null || !c.moveToFirst()) {
				Logger.e("ViewUserPinFragment.onActivityCreated", "no user pin at:" + uri);
				NotificationHelper.showError(null, getActivity());
				return;
			}
			final double lat = c.getDouble(c.getColumnIndexOrThrow(LocalDataContract.UserPin.USERPIN_LATITUDE));
			final double lng = c.getDouble(c.getColumnIndexOrThrow(LocalDataContract.UserPin.USERPIN_LONGITUDE));
			final View v = getView();
			((TextView) v.findViewById(R.id.viewuserpin_name))
					.setText(c.getString(c.getColumnIndexOrThrow(LocalDataContract.UserPin.USERPIN_OBJECT_NAME)));
			((TextView) v.findViewById(R.id.viewuserpin_place)).setText(String.format(Locale.US, "%.5f, %.5f", lat, lng));
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
