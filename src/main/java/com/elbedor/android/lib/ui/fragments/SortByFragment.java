/*
 * Shows a vertical list whose adapter is taken from the hosting SortByActivity; the root of the
 * inflated layout is itself the RecyclerView.
 */
package com.elbedor.android.lib.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.SortByActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

public class SortByFragment extends ElbedorFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FragmentActivity act = getActivity();
		// Returns no view when the fragment has no activity.
		if(act == null) {
			return null;
		}

		RecyclerView rvSortBy = (RecyclerView) LayoutInflater.from(act).inflate(R.layout.fragment_sort_by, container, false);
		rvSortBy.setLayoutManager(new LinearLayoutManager(act));

		// Under any other host activity the list gets no adapter and stays empty.
		if(act instanceof SortByActivity) {
			rvSortBy.setAdapter(((SortByActivity) act).getAdapter());
		}

		return rvSortBy;
	}

}
