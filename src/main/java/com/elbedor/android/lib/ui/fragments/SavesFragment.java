/*
 * Lists the places saved for one map, with label chips in a floating header that filter them,
 * swipe-to-delete with an undo bar, and a footer showing the worldwide save count. loadList
 * queries enabled map objects for currentMapId, drops those whose best matching map id is a
 * different map, pushes the rest into the adapter and refreshes the footer from the host
 * activity's worldwide count. It re-runs after the label loader delivers, after a map change, an
 * undo, or a chip click. Label enabled state is written to the content provider, and the saves
 * chip's selection is kept in preferences. The host is always cast to SavesActivity.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.libs.undobar.UndoBar;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.db.HubDescriptor;
import com.elbedor.android.lib.model.Label;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.activities.SavesActivity;
import com.elbedor.android.lib.ui.adapters.SavesListAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;
import com.elbedor.android.lib.ui.listeners.SwipeDismissListViewTouchListener;
import com.elbedor.android.lib.ui.views.FloatingLayout;
import com.elbedor.android.lib.ui.views.FloatingLayoutLabel;

import java.util.List;

import net.appkraft.scrollviewtricks.ObservableListView;

public class SavesFragment extends UlmFragment implements UndoBar.Listener, AdapterView.OnItemClickListener, View.OnTouchListener, View.OnClickListener, FloatingLayout.OnFloatingLayoutClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	private static final String ARG_MAP_ID = "ARG_MAP_ID";

	private static final String TAG_FRAGMENT_DIALOG_LABELS = "labelsFragmentTag";
	
	private ObservableListView listView;
	private SavesListAdapter mAdapter;
	private View headerTitle;
	/**
	 * The last swiped item, kept so onUndo can restore it; a second swipe before undo replaces it,
	 * so only the latest deletion can be undone.
	 */
	private MapObject lastDeletedSave = null;
	/**
	 * Starts from the arguments and is changed by setCurrentMap; loadList filters on it.
	 */
	private int currentMapId;
	private LinearLayout mHeaderLabels;
	private FloatingLayout mFloatingLayout;
	private FloatingLayoutLabel mSavesLabel;
	private View footer;
	private TextView tvFooterTitle;
	private LinearLayout btnShowAll;
	private LinearLayout btnManage;
	private TextView tvLabels;
	
	/** while true, loadList() does not reload the adapter data */
	private boolean loadListLocked = false;

	/**
	 * Id of the loader that fetches enabled labels for the labels text.
	 */
	private static final int CURSOR_LOADER_LABELS= 0;
	
	public static SavesFragment newInstance(int mapId) {
		SavesFragment frag = new SavesFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_MAP_ID, mapId);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		currentMapId = getArguments().getInt(ARG_MAP_ID);
		Logger.i("SavesFragment.onCreateView", "currentMapId: " + currentMapId);
		View v = inflater.inflate(R.layout.fragment_saves, null);
		listView = (ObservableListView) v.findViewById(R.id.fragment_saves_lv_observable);
		// Pads the list by the top and bottom system bar insets from the tint manager, so rows can
		// scroll under translucent bars.
		listView.setPadding(0, getTintManager().getConfig().getPixelInsetTop(true), 0, getTintManager().getConfig().getPixelInsetBottom());
		
		/* Labels: */
		mHeaderLabels = (LinearLayout) v.findViewById(R.id.fragment_saves_sticky_labels);
		btnShowAll = (LinearLayout) v.findViewById(R.id.fragment_saves_btn_show_all);
		btnShowAll.setOnClickListener(SavesFragment.this);
		btnManage = (LinearLayout) v.findViewById(R.id.fragment_saves_btn_manage);
		btnManage.setOnClickListener(SavesFragment.this);
		tvLabels = (TextView) v.findViewById(R.id.fragment_saves_tv_labels);
		tvLabels.setOnClickListener(SavesFragment.this);
		
		mFloatingLayout = (FloatingLayout) mHeaderLabels.findViewById(R.id.view_saves_list_head_floating_layout);
		mFloatingLayout.setFloatingLayoutClickListener(SavesFragment.this);
		mFloatingLayout.setAnimationsEnabled(true);
		
		/* List: */
		headerTitle = LayoutInflater.from(getActivity()).inflate(R.layout.view_saves_list_header_title, null);
		TextView tvHeaderTitle = (TextView) headerTitle.findViewById(R.id.view_saves_list_head_tv_summary);
		btnShowAll.setVisibility(View.GONE);
		btnManage.setVisibility(View.GONE);
		tvLabels.setVisibility(View.GONE);
		tvHeaderTitle.setText("");
		tvHeaderTitle.setTextSize(1.0f);
		
		// The saves chip heads the floating layout, and its selection mirrors the
		// show-saves-on-map preference.
		mSavesLabel = new FloatingLayoutLabel(getActivity(), new Label(getString(R.string.save), false), FloatingLayoutLabel.TYPE_SAVES);
		mSavesLabel.setIsSaved();
		mSavesLabel.setSelected(PreferenceHelper.isShowSavesOnMap(getActivity()));
		mFloatingLayout.setHeaderView(mSavesLabel);
		
		// One chip per stored label, preselected when the label is enabled.
		List<Label> labels = HubDb.queryLabels(SavesFragment.this.getActivity().getContentResolver());
		for (Label label : labels) {
			FloatingLayoutLabel labelView = new FloatingLayoutLabel(getActivity(), label, FloatingLayoutLabel.TYPE_SAVES);
			labelView.setSelected(label.isEnabled());
			mFloatingLayout.addFloatingView(labelView);
		}
		
		View mPlaceholderView = new View(getActivity());
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200);
        mPlaceholderView.setLayoutParams(lp);
        		
		footer = LayoutInflater.from(getActivity()).inflate(R.layout.view_btn_saves_worldwide, null);
		footer.setOnTouchListener(SavesFragment.this);
		tvFooterTitle = (TextView) footer.findViewById(R.id.view_btn_saves_worldwide_title);
		// Shows the zero-count text until loadList replaces it with the real worldwide count.
		tvFooterTitle.setText(getResources().getQuantityString(R.plurals.saved_places_worldwide, 0, 0));
		tvFooterTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSavesActivity().startSavesWorldwideActivity();
			}
		});
		// Added as a non-selectable footer before setAdapter, which older platform versions
		// require.
		listView.addFooterView(footer, null, false);
		// Starts with no data; loadList fills it right after.
		mAdapter = new SavesListAdapter(getActivity(), null);
		listView.setAdapter(mAdapter);
		loadList();
		
		// Any row can be swiped away. Positions arrive in reverse sorted order, so removing one
		// row does not shift the indexes still to be handled, and subtracting the header count
		// turns list positions into adapter indexes.
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(listView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
			public boolean canDismiss(int position) {
				return true;
			}
			public void onDismiss(ListView listView, int[] reverseSortedPositions) {
				for (int position : reverseSortedPositions) {
					onItemDismissed(position - listView.getHeaderViewsCount());
				}
			}
		});
		
		listView.setOnTouchListener(touchListener);
		headerTitle.setOnTouchListener(this);
		listView.setOnScrollListener(touchListener.makeScrollListener());
		listView.setOnItemClickListener(this);
		
		// One drawable instance is kept so the scroll listener can change the alpha of the bar
		// background already set.
		final Drawable actionbar = getResources().getDrawable(R.drawable.ab_background_translucent);
		getSavesActivity().getSupportActionBar().setBackgroundDrawable(actionbar);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The action bar and status bar stay opaque only while the first row is visible;
				// once, say, row 3 is first, the bar hides and both turn transparent.
				if (firstVisibleItem == 0) {
					getSavesActivity().getSupportActionBar().show();
					getTintManager().setStatusBarAlpha(1.0f);
					actionbar.setAlpha(255);
				} else {
					getSavesActivity().getSupportActionBar().hide();
					getTintManager().setStatusBarAlpha(0.0f);
					actionbar.setAlpha(0);
				}
			}
		});
		
		// Starts the label query; onLoadFinished runs when it delivers.
		getLoaderManager().initLoader(CURSOR_LOADER_LABELS, null, SavesFragment.this);
		return v;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
		Logger.i("SavesFragment.onCreateLoader: " + id);
		// Selects only labels that are not deleted and are enabled, passing "0" and "1" as text
		// arguments.
		String[] projection = { "_id", "name" };
		String selection = "deleted=? AND enabled=?";
		String[] selectionArgs = new String[] { 0 + "", 1 + "" };
		return new CursorLoader(getActivity(), HubDescriptor.Label.CONTENT_URI, projection, selection, selectionArgs, null);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		Logger.i("SavesFragment.onLoadFinished: " + loader.getId());
		tvLabels.setText("");
		// Joins names as bracketed tokens separated by two spaces, e.g. Food and Bars give "[Food]
		// [Bars]"; an empty or null cursor leaves the text cleared.
		if (c != null && c.moveToFirst()) {
			String lbls = "";
			while (!c.isAfterLast()) {
				String lblName = c.getString(c.getColumnIndexOrThrow("name"));
				if (!c.isFirst()) {
					lbls += "  ";
				}
				lbls += "[" + lblName + "]";
				c.moveToNext();
			}
			tvLabels.setText(lbls);
		}
		// Any enabled label turns the show-saves preference off; no enabled label turns it on. A
		// reload follows either way.
		if (c != null && c.getCount() > 0) {
			PreferenceHelper.setShowSavesOnMap(getActivity(), false);
		} else {
			PreferenceHelper.setShowSavesOnMap(getActivity(), true);
		}
		loadList();
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Logger.i("SavesFragment.onLoaderReset: " + loader.getId());
	}

	/**
	 * Switches the filter map and reloads at once.
	 */
	public void setCurrentMap(int mapId) {
		currentMapId = mapId;
		loadList();
	}

	private void loadList() {
		Logger.i("SavesFragment.loadList", "locked: " + loadListLocked);
		if (!loadListLocked) {
			// Refreshes the activity's worldwide count before it is read for the footer below.
			getSavesActivity().loadSavesWorldWide();
			List<MapObject> savesEnabled = HubDb.queryMapObjectsEnabled(SavesFragment.this.getActivity().getContentResolver(), currentMapId);
			// Removes in place and steps i back, so the element that shifted into slot i is
			// checked next; with [A(5), B(7), C(5)] and map 5, B is removed at i=1 and C is then
			// checked at i=1.
			for (int i = 0; i < savesEnabled.size(); i++) {
				if (savesEnabled.get(i).getBestMatchingMapId() != currentMapId) {
					savesEnabled.remove(i);
					i--;
				}
			}
			// Skips view updates when the adapter or footer has not been built yet.
			if (mAdapter != null) {
				mAdapter.updateSaves(savesEnabled);
			}
			if (tvFooterTitle != null) {
				int savesWorldWide = getSavesActivity().getSavesWorldWideCount();
				tvFooterTitle.setText(getResources().getQuantityString(R.plurals.saved_places_worldwide, savesWorldWide, savesWorldWide));
			}
		}
	}
	
	private SavesActivity getSavesActivity() {
		return (SavesActivity) getActivity();
	}

	/**
	 * position is an adapter index, not a list position. The item is removed from the adapter and
	 * written back as unsaved immediately, and the undo bar shown for five seconds can reverse
	 * that through onUndo.
	 */
	public void onItemDismissed(final int position) {
		MapObject item = mAdapter.getItem(position);
		new UndoBar.Builder(getActivity())
		.setMessage(getString(R.string.drawer_toast_undo_deleted, item.getName()))
		.setListener(this)
		.setUndoToken(null)
		.setDuration(5000) // 5s
		.show();
		mAdapter.remove(position);
		lastDeletedSave = item;
		lastDeletedSave.setSaved(false);
		HubDb.insertOrUpdateMapObject(getActivity().getContentResolver(), lastDeletedSave, true);
	}
	
	@Override
	public void onHide(Parcelable token) {
	}

	@Override
	public void onUndo(Parcelable token) {
		// Restores only while an item is pending and the fragment is attached, since the
		// activity's content resolver is needed; clearing the field makes a second undo do
		// nothing, and loadList brings the row back.
		if (lastDeletedSave != null) {
			if (isAdded()) {
				lastDeletedSave.setSaved(true);
				HubDb.insertOrUpdateMapObject(getActivity().getContentResolver(), lastDeletedSave, false);
				lastDeletedSave = null;
				loadList();
			}
		}
	}
	
	// listview item clicked
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Removes the header count so the index matches the adapter.
		int pos = position - listView.getHeaderViewsCount();
		FrameworkHelper.startViewPoiDetailActivity(getSavesActivity(), currentMapId, mAdapter.getItem(pos));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

	@Override
	public void onClick(View v) {
		// Updates with no selection, so every label row gets enabled set to 0.
		if (v.getId() == R.id.fragment_saves_btn_show_all) {
			ContentValues cv = new ContentValues();
			cv.put("enabled", 0);
			getActivity().getContentResolver().update(HubDescriptor.Label.CONTENT_URI, cv, null, null);
		} else if (v.getId() == R.id.fragment_saves_btn_manage) {
			// The manage button and the labels text open the same labels dialog under one tag.
			LabelsFragment fragment = LabelsFragment.newInstance(LabelsFragment.TYPE_FROM_SAVES, -1L);
			fragment.show(getFragmentManager(), TAG_FRAGMENT_DIALOG_LABELS);
		} else if (v.getId() == R.id.fragment_saves_tv_labels) {
			LabelsFragment fragment = LabelsFragment.newInstance(LabelsFragment.TYPE_FROM_SAVES, -1L);
			fragment.show(getFragmentManager(), TAG_FRAGMENT_DIALOG_LABELS);
		}
	}

	@Override
	public void onFloatingHeaderClick(View v) {
		Logger.i("SavesFragment.onFloatingHeaderClick: " + v.isSelected());
		PreferenceHelper.setShowSavesOnMap(getActivity(), v.isSelected());
		if (v.isSelected()) {
			loadListLocked = true;
			mFloatingLayout.setAllFloatingViewsSelected(false);
			loadListLocked = false;
			loadList();
		} else {
			loadList();
		}
	}
	
	@Override
	public void onFloatingViewClick(int index, View v) {
		Logger.i("SavesFragment.onFloatingViewClick: " + v.isSelected());
		Label l = ((FloatingLayoutLabel) v).getData();
		l.setEnabled(v.isSelected());
		HubDb.insertOrUpdateLabel(getActivity().getContentResolver(), l, false);
		if (v.isSelected()) {
			mFloatingLayout.setHeaderViewSelected(false);
		} else {
			if (mFloatingLayout.isNoFloatingViewSelected()) {
				mFloatingLayout.setHeaderViewSelected(true);;
			}
		}
		loadList();
	}

	@Override
	public void onFloatingFooterClick(View v) {
	}
	
}
