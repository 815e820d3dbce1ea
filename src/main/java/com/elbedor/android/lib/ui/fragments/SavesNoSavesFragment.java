/*
 * Shows the empty state for a map with no saved places, titled with the map name from the
 * arguments or, if none was given, the application's name. The content is padded by the top and
 * bottom system bar insets from the tint manager.
 */
package com.elbedor.android.lib.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;

public class SavesNoSavesFragment extends UlmFragment {
	private static final String ARG_MAP_NAME = "ARG_MAP_NAME";
	private TextView tvTitle;
	private ScrollView scrollView;

	public static SavesNoSavesFragment newInstance(String mapName) {
		SavesNoSavesFragment frag = new SavesNoSavesFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MAP_NAME, mapName);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_saves_no_saves, null);
		tvTitle = (TextView) v.findViewById(R.id.fragment_saves_no_saves_title);
		scrollView = (ScrollView) v.findViewById(R.id.fragment_saves_no_saves_scroll_view);
		LinearLayout llContent = (LinearLayout) v.findViewById(R.id.fragment_saves_no_saves_ll_content);
		// The padding keeps the content clear of translucent system bars.
		llContent.setPadding(0, getTintManager().getConfig().getPixelInsetTop(true), 0, getTintManager().getConfig().getPixelInsetBottom());
		String mapName;
		// Falls back to the app name when the fragment has no arguments or lacks the map name key.
		if (getArguments() != null && getArguments().containsKey(ARG_MAP_NAME)) {
			mapName = getArguments().getString(ARG_MAP_NAME);
		} else {
			mapName = CityMaps2GoApplication.get().getAppName(); 
		}
		tvTitle.setText(getString(R.string.saves_no_saved_places_in_city, mapName));
		return v;
	}
}
