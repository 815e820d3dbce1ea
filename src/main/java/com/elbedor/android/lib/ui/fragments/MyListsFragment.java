/*
 * Shows the user's place lists in a RecyclerView, either as a plain screen or inside
 * MyListsSelectionDialogActivity, which supplies an action plus a single place or a batch of
 * places and a source list id. onCreateView reads those inputs, onStart runs refreshData and
 * registers a content observer on the lists and list-places URIs so database changes re-run it,
 * and onStop unregisters it. refreshData picks and sorts the lists for the current action in the
 * background, then on the main thread feeds the adapter, stores containingLists and sourceList,
 * and starts a second task for category icons. Touching a list makes onItemTouched open it, copy,
 * move or return it as the choice; the unsave menu button removes the place from the checked
 * lists.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.lib.common.helpers.TrackingHelper;
import com.elbedor.android.lib.common.helpers.concurrency.NamedThreadFactory;
import com.elbedor.android.lib.common.helpers.concurrency.SimpleRunnableFuture;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubListPlace;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.online.OnlineBoundary;
import com.elbedor.android.lib.ui.activities.MyListDetailsActivity;
import com.elbedor.android.lib.ui.activities.MyListsSelectionDialogActivity;
import com.elbedor.android.lib.ui.adapters.MyListsAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MyListsFragment extends ElbedorFragment implements MyListsAdapter.OnItemTouchListener {

	// use a single instance for background task, so that we only have a single thread in the pool at a time
	private static final ExecutorService listsRefreshExecutor = new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(1), new NamedThreadFactory("lists-refresh-%1$d"), new ThreadPoolExecutor.DiscardOldestPolicy());

	/**
	 * An activity hosting this fragment that implements this is told the adapter's item count when
	 * the adapter is created and after each refresh that changes the count.
	 */
	public interface ListCountChangedListener {
		void onListCountChanged(int newListCountValue);
	}

	private MyListsAdapter contentAdapter;
	private RecyclerView recyclerView;
	private ProgressBar loadingSpinner;
	private LinearLayout placeholder;
	/**
	 * Set in onCreateView, NO_ACTION outside the dialog; it picks both the query in refreshData
	 * and the reaction in onItemTouched.
	 */
	private MyListsSelectionDialogActivity.PlaceListAction action;
	/**
	 * The single place for UNSAVE, GOTO_LIST, COPY, MOVE_TO and MOVE_TO_SELECT_ONLY.
	 */
	private Place place;
	/**
	 * Resolved from sourceListId in the background and assigned on the main thread once a
	 * multi-place refresh ends; null before that or if no list has that id.
	 */
	private HubList sourceList;
	private Long sourceListId;
	/**
	 * Lists that already hold place, set by the GOTO_LIST, UNSAVE, COPY and move refreshes;
	 * MOVE_TO removes the place from each of them.
	 */
	private Collection<HubList> containingLists;
	/**
	 * The batch used by COPY_TO_MULTI and MOVE_TO_MULTI; an empty batch makes a touch just finish
	 * the dialog.
	 */
	private List<Place> places;
	private String listsDialogCameFrom;

	/**
	 * Each reported change re-runs refreshData, which cancels the task still loading.
	 */
	private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			refreshData();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		View rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_my_lists, container, false);
		TextView tvHeaderText = rootView.findViewById(R.id.tvHeaderText);
		loadingSpinner = rootView.findViewById(R.id.pbLoading);
		recyclerView = rootView.findViewById(R.id.myLists);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		placeholder = rootView.findViewById(R.id.llNoListPlaceholder);
		TextView tvNoListsPlaceholderTitle = rootView.findViewById(R.id.tvNoListsPlaceholderTitle);
		TextView tvNoListsPlaceholderText = rootView.findViewById(R.id.tvNoListsPlaceholderText);

		// Each dialog action has required inputs; if they are missing, no view is returned, though
		// the view fields above are already assigned.
		if (activity instanceof MyListsSelectionDialogActivity) {
			MyListsSelectionDialogActivity dlgActivity = (MyListsSelectionDialogActivity)activity;
			action = dlgActivity.getAction();
			switch (action) {
				case UNSAVE:
				case GOTO_LIST:
				case COPY:
				case MOVE_TO:
				case MOVE_TO_SELECT_ONLY:
					place = dlgActivity.getPlace();
					if (place == null) {
						return null;
					}
					break;
				case COPY_TO_MULTI:
				// Multi-place actions need both the batch of places and the id of the list they
				// come from.
				case MOVE_TO_MULTI: {
					places = dlgActivity.getPlaces();
					sourceListId = dlgActivity.getSourceListId();
					if (places == null || sourceListId == null) {
						return null;
					}
				}
				break;
				default:
					break;
			}
			listsDialogCameFrom = dlgActivity.getCameFrom();

			// The header naming the place is shown only for UNSAVE.
			if (place != null && action == MyListsSelectionDialogActivity.PlaceListAction.UNSAVE) {
				tvHeaderText.setText(Html.fromHtml(getString(R.string.list_unsave_choose, place.getLocalizedName())));
				tvHeaderText.setVisibility(View.VISIBLE);
			}
			tvNoListsPlaceholderTitle.setText(R.string.no_applicable_lists_in_list_in_selection_placeholder_title);
			tvNoListsPlaceholderText.setVisibility(View.GONE);
		} else {
			action = MyListsSelectionDialogActivity.PlaceListAction.NO_ACTION;
			tvNoListsPlaceholderTitle.setText(R.string.placeholder_list_title);
			tvNoListsPlaceholderText.setVisibility(View.VISIBLE);
		}

		setHasOptionsMenu(true);

		// Reset here so the placeholder event is tagged at most once per created view.
		didFirePlaceholderEventSinceLastInit = false;

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		refreshData();
		final Context context = getContext();
		if (context != null) {
			ContentResolver resolver = context.getContentResolver();
			// Passing true also reports changes to URIs below these ones.
			resolver.registerContentObserver(HubContract.Lists.getContentUri(), true, contentObserver);
			resolver.registerContentObserver(HubContract.ListPlaces.getContentUri(), true, contentObserver);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		final Context context = getContext();
		if (context != null) {
			// One call removes the same observer instance from both URIs registered in onStart.
			context.getContentResolver().unregisterContentObserver(contentObserver);
		}
	}

	private AsyncTask<Void, Void, Void> loadingTask;

	public void refreshData() {
		final Activity act = getActivity();
		if (act == null) {
			return;
		}
		// cancel(true) may interrupt the old task, and its onPostExecute then returns early on
		// isCancelled, so stale results never reach the adapter.
		if (loadingTask != null) {
			loadingTask.cancel(true);
		}
		final ContentResolver cr = act.getContentResolver();

		// Only the spinner shows while loading; refreshUI shows the list or the placeholder
		// afterwards.
		recyclerView.setVisibility(View.GONE);
		placeholder.setVisibility(View.GONE);
		loadingSpinner.setVisibility(View.VISIBLE);

		loadingTask = new AsyncTask<Void, Void, Void>() {
			private Collection<HubList> tmpContainingLists;
			private List<HubList> tmpListsForAdapter;
			private HubList tmpSourceList;
			@Override
			protected Void doInBackground(Void... voids) {
				// default is placed with NO_ACTION, so any action not listed loads like the plain
				// screen.
				switch (action) {
					default:
					case NO_ACTION: {
						PreferenceHelper sp = PreferenceHelper.getInstance(act);
						HubList.ListSort listSort = sp.getListSort();
						List<HubList> tmpLists = HubList.queryForUI(cr, listSort);
						tmpListsForAdapter = new ArrayList<>(tmpLists);
						// Sorts other than the two below keep the order returned by queryForUI.
						switch (listSort) {
							default:
								break;
							case DISTANCE: {
								LocationEngine le = LocationEngine.getInstance(act);
								if (le != null) {
									// only locations from the last 15 minutes
									Location recentLocation = le.getRecentLocation(900000L);
									if (recentLocation != null) {
										GeoPoint gpCenter = new GeoPoint(recentLocation);
										List<Pair<Double, HubList>> listDistances = new ArrayList<>();
										Double distance;
										// A list's distance is that of its nearest located place;
										// e.g. places at 300 m and 1200 m give 300, while a list
										// with no located places keeps Double.MAX_VALUE and sorts
										// last. With no location from the last 15 minutes the
										// query order stays.
										for (HubList hubList : tmpListsForAdapter) {
											distance = Double.MAX_VALUE;
											for (HubListPlace hlPlace : hubList.getListPlaces()) {
												GeoPoint location = hlPlace.getLocation();
												if (location != null) {
													double distanceToMeters = location.distanceToMeters(gpCenter);
													if (distanceToMeters < distance) {
														distance = distanceToMeters;
													}
												}
											}
											listDistances.add(new Pair<>(distance, hubList));
										}
										// Collections.sort is stable, so lists at equal distance
										// keep their query order.
										Collections.sort(listDistances, (lhs, rhs) -> lhs.first.compareTo(rhs.first));
										tmpListsForAdapter = new ArrayList<>(listDistances.size());
										for (Pair<Double, HubList> pair : listDistances) {
											tmpListsForAdapter.add(pair.second);
										}
									}
								}
								break;
							}
							case BOUNDARY_ALPHABETICAL: {
								// Lists without a boundary id go last, then those whose boundary
								// has no name; the rest order by String.compareTo, which is
								// case-sensitive.
								Collections.sort(tmpListsForAdapter, (lhs, rhs) -> {
									Integer lhsBoundaryId = lhs.getBoundaryId();
									Integer rhsBoundaryId = rhs.getBoundaryId();
									if (lhsBoundaryId == null && rhsBoundaryId == null) {
										return 0;
									} else if (lhsBoundaryId == null) {
										return 1;
									} else if (rhsBoundaryId == null) {
										return -1;
									}
									OnlineBoundary lhsBoundary = lhs.getBoundary();
									OnlineBoundary rhsBoundary = rhs.getBoundary();
									String lhsName = lhsBoundary != null ? lhsBoundary.getLocalizedName() : null;
									String rhsName = rhsBoundary != null ? rhsBoundary.getLocalizedName() : null;
									if (lhsName == null && rhsName == null) {
										return 0;
									} else if (lhsName == null) {
										return 1;
									} else if (rhsName == null) {
										return -1;
									}
									return lhsName.compareTo(rhsName);
								});
								break;
							}
						}
						break;
					}
					case GOTO_LIST:
					case UNSAVE: {
						if (MyListsFragment.this.place != null) {
							tmpContainingLists = place.getLists(cr);
							tmpListsForAdapter = new ArrayList<>(tmpContainingLists);
						}
						break;
					}
					case COPY_TO_MULTI:
					case MOVE_TO_MULTI: {
						// All lists by name except the one the batch comes from.
						List<HubList> tmpLists = HubList.queryForUI(cr, HubList.ListSort.NAME_ALPHABETICAL);
						tmpListsForAdapter = new ArrayList<>(tmpLists);
						if (sourceListId != null) {
							tmpSourceList = HubList.queryByLocalId(cr, sourceListId);
							if (tmpSourceList != null) {
								filterOutSingleList(tmpListsForAdapter, tmpSourceList);
							}
						}
						break;
					}
					case COPY:
					case MOVE_TO:
					case MOVE_TO_SELECT_ONLY:
						if (MyListsFragment.this.place != null) {
							List<HubList> tmpLists = HubList.queryForUI(cr, HubList.ListSort.NAME_ALPHABETICAL);
							tmpListsForAdapter = new ArrayList<>(tmpLists);
							// All lists by name except those already holding the place, which are
							// kept so onItemTouched can move or track from them.
							tmpContainingLists = filterOutContainingLists(cr, tmpListsForAdapter, place);
						}
						break;
				}

				// Recomputes boundary ids flagged dirty; for each one changed it posts an item
				// refresh at the same index, but only if the adapter still holds that very object
				// there, since a later refresh may have swapped the data.
				SimpleRunnableFuture currentListIconsRefreshRunnableFuture = new SimpleRunnableFuture() {
					@Override
					protected void doRun() {
						int i = 0;
						for (final HubList hubList : tmpListsForAdapter) {
							if (hubList.isBoundaryIdDirty()) {
								if (hubList.reCalcBoundaryId(cr)) {
									final int _i = i;
									act.runOnUiThread(() -> {
										if (contentAdapter != null) {
											HubList adapterItem = contentAdapter.getItem(_i);
											if (adapterItem == hubList) { // still the same list
												contentAdapter.notifyItemChanged(_i);
											}
										}
									});
								}
							}
							++i;
						}
					}
				};

				// Runs on the shared AsyncTask pool, not listsRefreshExecutor, so waiting for it
				// below cannot block on our own single worker.
				AsyncTask.THREAD_POOL_EXECUTOR.execute(currentListIconsRefreshRunnableFuture);

				try {
					// Retries only after an interruption; on timeout after 2 seconds or on failure
					// the load goes on without it, while the runnable keeps running and posting
					// guarded updates.
					while (true) {
						try {
							currentListIconsRefreshRunnableFuture.get(2, TimeUnit.SECONDS);
							break;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (ExecutionException | TimeoutException e) {
					// we tried...
				}

				return null;
			}
			@Override
			protected void onPostExecute(Void garbage) {
				// Results of a cancelled load, or arriving after the fragment is detached, are
				// dropped.
				if (isCancelled() || !isAdded()) {
					return;
				}
				// The first load creates the adapter, passing whether the action is UNSAVE; later
				// loads swap its data and tell the host only when the count changed.
				if (contentAdapter == null) {
					contentAdapter = new MyListsAdapter(act, tmpListsForAdapter, action == MyListsSelectionDialogActivity.PlaceListAction.UNSAVE, MyListsFragment.this);
					recyclerView.setAdapter(contentAdapter);
					if (act instanceof ListCountChangedListener) {
						((ListCountChangedListener)act).onListCountChanged(contentAdapter.getItemCount());
					}
				} else {
					final int oldItemCount = contentAdapter.getItemCount();
					contentAdapter.setData(tmpListsForAdapter);
					final int newItemCount = contentAdapter.getItemCount();
					if (oldItemCount != newItemCount) {
						if (act instanceof ListCountChangedListener) {
							((ListCountChangedListener)act).onListCountChanged(newItemCount);
						}
					}
				}
				// refresh category-icons (since super-heavy on IO, do in background in another task so that
				// the UI is updated as fast as possible)
				final Resources resources = getResources();
				final ContentResolver contentResolver = act.getContentResolver();
				// Runs on the same single-thread executor as the list loads, after the adapter
				// already shows the lists.
				new AsyncTask<Void, Void, Map<HubList, Drawable>>() {
					@Override
					protected Map<HubList, Drawable> doInBackground(Void... arg0) {
						Map<HubList, Drawable> resMap = new HashMap<>();
						for (HubList hubList : tmpListsForAdapter) {
							// Only lists using ICON_POI_CAT get a drawable, built from the
							// distinct primary categories of their places.
							if (hubList.getIcon() == HubList.HubListIcon.ICON_POI_CAT) {
								Collection<String> categories = hubList.queryDistinctPrimaryCategories(contentResolver);
								Drawable listIcon = ResourcesHelper.createCrossfadingCategoryDrawable(resources, categories);
								resMap.put(hubList, listIcon);
							}
						}
						return resMap;
					}
					@Override
					protected void onPostExecute(Map<HubList, Drawable> resMap) {
						// isCancelled here refers to this icon task, not to the load that started
						// it.
						if (!isCancelled() && isAdded() && resMap != null && !resMap.isEmpty()) {
							contentAdapter.setListDrawables(resMap);
						}
					}
				}.executeOnExecutor(listsRefreshExecutor);
				// Assigned here on the main thread, where onItemTouched reads them.
				MyListsFragment.this.containingLists = tmpContainingLists;
				MyListsFragment.this.sourceList = tmpSourceList;
				refreshUI();

				Logger.d("MyListsFragment.refreshData", "Updating UI done.");
			}
		};
		loadingTask.executeOnExecutor(listsRefreshExecutor);
	}

	private boolean didFirePlaceholderEventSinceLastInit;

	/**
	 * An empty adapter shows the placeholder; a null adapter, before the first load, shows the
	 * list view.
	 */
	private void refreshUI() {
		loadingSpinner.setVisibility(View.GONE);
		if (contentAdapter != null && contentAdapter.getItemCount() == 0) {
			recyclerView.setVisibility(View.GONE);
			placeholder.setVisibility(View.VISIBLE);
			if (!didFirePlaceholderEventSinceLastInit) {
				TrackingManager.getInstance().tagEvent("No_lists_placeholder_shown");
				didFirePlaceholderEventSinceLastInit = true;
			}
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			placeholder.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemTouched(final HubList list) {
		final Activity act = getActivity();
		if (act == null) {
			return;
		}
		final ContentResolver cr = act.getContentResolver();
		// Every branch here runs on the main thread; the multi-place ones move their database
		// writes to a background task.
		switch (action) {
			case UNSAVE:
				// handled elsewhere
				break;
			case GOTO_LIST:
				// Opens the list with request code 112, then ends the dialog with RESULT_OK.
				act.startActivityForResult(MyListDetailsActivity.getDefaultIntent(act, list.getId(), listsDialogCameFrom), 112);
				act.setResult(Activity.RESULT_OK);
				act.finish();
				break;
			default:
				// Reached by NO_ACTION: opens the list details with a fixed origin and stays on
				// this screen.
				act.startActivityForResult(MyListDetailsActivity.getDefaultIntent(act, list.getId(), "my_lists_screen"), 112);
				break;
			case COPY: {
				if (place != null) {
					if (containingLists != null) {
						// source_list_size is sent only when the place sits in exactly one list,
						// otherwise null.
						TrackingManager.getInstance().tagEvent("POI_copy",
								"copy_channel", listsDialogCameFrom,
								"source_list_size", containingLists.size() == 1 ? containingLists.iterator().next().size() : null,
								"target_list_size", list.size());
					}
					act.setResult(Activity.RESULT_OK);
					list.addPlace(cr, place);
					Toast.makeText(act, getString(R.string.place_copied_to_list,
									place.getLocalizedName(), list.getName()), Toast.LENGTH_LONG).show();
				}
				// Finishes even without a place, in that case without setting RESULT_OK.
				act.finish();
				break;
			}
			case COPY_TO_MULTI: {
				if (places == null || places.isEmpty()) {
					act.finish();
				} else {
					// The bar's maximum is the batch size and goes up by one per place added;
					// cancelling is off so the dialog stays until every add is done.
					final ProgressDialog pd = new ProgressDialog(act);
					pd.setMessage(getString(R.string.please_wait));
					pd.setIndeterminate(false);
					pd.setCancelable(false);
					pd.setMax(places.size());
					pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pd.show();

					(new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							// sourceList is null if the refresh has not finished or found no list;
							// then tracking is skipped but all places are still copied.
							if (sourceList != null) {
								TrackingManager.getInstance().tagEvent("POI_copy",
										"copy_channel", listsDialogCameFrom,
										"selection_size", places.size(),
										"source_list_size", sourceList.size(),
										"target_list_size", list.size());
							}
							for (Place place : places) {
								list.addPlace(cr, place);
								pd.incrementProgressBy(1);
							}
							return null;
						}
						@Override
						protected void onPostExecute(Void result) {
							pd.dismiss();
							act.setResult(Activity.RESULT_OK);
							act.finish();
						}
					}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			break;
			case MOVE_TO:
				if (place != null) {
					if (containingLists != null) {
						TrackingManager.getInstance().tagEvent("POI_move",
								"move_channel", listsDialogCameFrom,
								"source_list_size", containingLists.size() == 1 ? containingLists.iterator().next().size() : null,
								"target_list_size", list.size());
						// Removes the place from every list holding it before adding it to the
						// target.
						for (HubList containingList : containingLists) {
							containingList.removePlace(cr, place);
						}
					}
					list.addPlace(cr, place);
					act.setResult(Activity.RESULT_OK);
				}
				act.finish();
				break;
			case MOVE_TO_MULTI:
				if (places == null || places.isEmpty()) {
					act.finish();
				} else {
					final ProgressDialog pd = new ProgressDialog(act);
					pd.setMessage(getString(R.string.please_wait));
					pd.setIndeterminate(false);
					pd.setCancelable(false);
					pd.setMax(places.size());
					pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pd.show();
					(new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							if (sourceList != null) {
								TrackingManager.getInstance().tagEvent("POI_move",
										"move_channel", listsDialogCameFrom,
										"selection_size", places.size(),
										"source_list_size", sourceList.size(),
										"target_list_size", list.size());
							}
							for (Place place : places) {
								// A multi-place move removes each place only from the source list,
								// not from other lists holding it.
								if (sourceList != null) {
									sourceList.removePlace(cr, place);
								}
								list.addPlace(cr, place);
								pd.incrementProgressBy(1);
							}
							return null;
						}
						@Override
						protected void onPostExecute(Void result) {
							pd.dismiss();
							act.setResult(Activity.RESULT_OK);
							act.finish();
						}
					}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				break;
			case MOVE_TO_SELECT_ONLY:
				if (place != null) {
					Intent resultIntent = new Intent();
					// Only reports the chosen list id to the caller; no list is changed here.
					resultIntent.putExtra("EXTRA_RESULT_LIST_ID", list.getId().longValue());
					act.setResult(Activity.RESULT_OK, resultIntent);
				}
				act.finish();
				break;
		}
	}

	/**
	 * Unsave removes the place from each checked list, tracks it, shows a toast and ends the
	 * dialog; with nothing checked it does nothing, and false is returned in every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Activity act = getActivity();
		if (item.getItemId() == R.id.btn_unsave && act != null && place != null && contentAdapter != null) {
			final ContentResolver resolver = act.getContentResolver();
			ArrayList<HubList> listSet = contentAdapter.getSelectedLists();
			if (listSet.size() > 0) {
				for (HubList list : listSet) {
					list.removePlace(resolver, place);
				}
				TrackingHelper.trackUnsave(resolver, place, listSet, listsDialogCameFrom);
				Toast.makeText(act, getString(R.string.place_removed_from_multiple_lists, place.getLocalizedName()), Toast.LENGTH_LONG).show();
				act.setResult(Activity.RESULT_OK);
				act.finish();
			}
		}
		return false;
	}

	/**
	 * Removes from listsForAdapter the lists holding the place, matching on id, and returns the
	 * holding lists; e.g. lists 1, 2, 3 with the place in 2 leave 1 and 3. Lists with a null id
	 * are kept, and if the place is in no list the input is untouched.
	 */
	private Collection<HubList> filterOutContainingLists(ContentResolver cr, Collection<HubList> listsForAdapter, Place place) {
		Collection<HubList> containingLists = place.getLists(cr);
		if (!containingLists.isEmpty()) {
			Set<Long> containingIdsSet = new HashSet<>();
			// Queries the place's lists a second time to build the id set, while the first query
			// result is the one returned.
			for (HubList containingHubList : place.getLists(cr)) {
				containingIdsSet.add(containingHubList.getId());
			}
			// remove everything in lists which is already in place's lists
			Long hubListId;
			Iterator<HubList> iterator = listsForAdapter.iterator();
			while (iterator.hasNext()) {
				hubListId = iterator.next().getId();
				if (hubListId != null && containingIdsSet.contains(hubListId)) {
					iterator.remove();
				}
			}
		}
		return containingLists;
	}

	/**
	 * Removes only the first list with the same id as singleList; a null id leaves the collection
	 * unchanged.
	 */
	private void filterOutSingleList(Collection<HubList> listsForAdapter, HubList singleList) {
		Long singleListId = singleList.getId();
		if (singleListId == null) {
			return;
		}
		Iterator<HubList> listsIterator = listsForAdapter.iterator();
		while (listsIterator.hasNext()) {
			if (singleListId.equals(listsIterator.next().getId())) {
				listsIterator.remove();
				break;
			}
		}
	}
}
