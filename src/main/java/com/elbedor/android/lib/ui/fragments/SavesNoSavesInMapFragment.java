/*
 * Shows a screen saying that one map has no saved places and, when the user has saves elsewhere,
 * offers a tappable line that leads to the worldwide saves list. newInstance stores the map name
 * and the saves count in the arguments bundle. onCreateView finds the views first and then passes
 * those values to showData, because showData writes into the view fields. A tap on that line asks
 * the host activity, which must be a SavesActivity, to start the worldwide screen.
 */
package com.elbedor.android.lib.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.manuelpeinado.fadingactionbar.Utils;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.SavesActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;

public class SavesNoSavesInMapFragment extends UlmFragment implements View.OnClickListener {

	private static final String ARG_MAP_NAME = "ARG_MAP_NAME";
	private static final String ARG_SAVES_COUNT = "ARG_SAVES_COUNT";

	private TextView tvTitle;
	private TextView tvSummary;
	private TextView tvOtherGuides;
	private ScrollView scrollView;

	/**
	 * Values go into the arguments bundle rather than fields, because Android keeps arguments when
	 * it recreates the fragment.
	 */
	public static SavesNoSavesInMapFragment newInstance(String mapName, int savesCount) {
		SavesNoSavesInMapFragment frag = new SavesNoSavesInMapFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MAP_NAME, mapName);
		args.putInt(ARG_SAVES_COUNT, savesCount);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_saves_no_saves_in_map, null);

		// plugging views
		tvTitle = (TextView) v.findViewById(R.id.fragment_saves_no_saves_in_map_title);
		tvSummary = (TextView) v.findViewById(R.id.fragment_saves_no_saves_in_map_summary);
		tvOtherGuides = (TextView) v.findViewById(R.id.fragment_saves_no_saves_in_map_other_guides);
		tvOtherGuides.setOnClickListener(this);

		LinearLayout llContent = (LinearLayout) v.findViewById(R.id.fragment_saves_no_saves_in_map_ll_content);
		// The top padding clears the top system inset, and the bottom padding adds the bottom
		// inset plus 16 dp converted to pixels.
		llContent.setPadding(
				0,
				getTintManager().getConfig().getPixelInsetTop(true),
				0,
				getTintManager().getConfig().getPixelInsetBottom() + Utils.dpToPx(16, getActivity()));
		scrollView = (ScrollView) v.findViewById(R.id.fragment_saves_no_saves_in_map_scroll_view);

		// showing data
		String mapName = getArguments().getString(ARG_MAP_NAME);
		// A missing count falls back to 0, which hides the other-guides line in showData.
		int savesCount = getArguments().getInt(ARG_SAVES_COUNT, 0);
		showData(mapName, savesCount);

		return v;
	}

	private void showData(String mapName, int savesCount) {
		tvTitle.setText(getString(R.string.saves_no_saved_places_in_city, mapName));
		tvSummary.setText(getString(R.string.saves_there_are_no_saved_places_in_map, mapName));
		// A count of 0 hides the line; any other count both selects the plural form and fills it
		// in as the format argument, so 1 gives the singular wording and 5 the plural.
		if (savesCount == 0) {
			tvOtherGuides.setVisibility(View.GONE);
		} else {
			tvOtherGuides.setText(getResources().getQuantityString(R.plurals.saved_places_worldwide, savesCount, savesCount));
		}
	}

	private SavesActivity getSavesActivity() {
		// Throws ClassCastException if the host activity is not a SavesActivity.
		return (SavesActivity) getActivity();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fragment_saves_no_saves_in_map_other_guides) {
			getSavesActivity().startSavesWorldwideActivity();
		}
	}
}
