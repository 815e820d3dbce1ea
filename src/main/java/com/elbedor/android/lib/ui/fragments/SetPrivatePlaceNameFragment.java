/*
 * Lets the user rename the place held by the hosting SetPrivatePlaceNameActivity, or pick a nearby
 * search result to replace it. onCreateView fills the text field with the place's localized name
 * and registers this fragment as its TextWatcher. It also starts an asynchronous distance search
 * around the place's location, and the results fill a RecyclerView. Both paths write into the
 * activity (setPlace, or setName on its place), mark the result true and finish the activity. The
 * save menu item is kept so that afterTextChanged can hide it while the text is empty, and
 * onResume asks for the keyboard again after a short delay.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.common.search.SearchManager;
import com.elbedor.android.lib.common.search.SearchResultListener;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.SetPrivatePlaceNameActivity;
import com.elbedor.android.lib.ui.adapters.PoiSearchResultAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorDialogFragment;

public class SetPrivatePlaceNameFragment extends ElbedorDialogFragment implements TextWatcher {

    /**
     * Set in onCreateOptionsMenu and null until then, so text changes made before the menu exists
     * toggle nothing.
     */
    private MenuItem miSave;
    /**
     * Assigned only when the host is SetPrivatePlaceNameActivity and its place is non-null;
     * otherwise it stays null and the save branch of onOptionsItemSelected is never taken.
     */
    private EditText etPoiName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater mInflater = LayoutInflater.from(getContext());
        final View view = mInflater.inflate(R.layout.fragment_set_private_place_name, container, false);

        // getDialog is null when the fragment is not shown as a dialog, hence both null checks
        // before asking the window to open the keyboard.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }

        final Activity activity = getActivity();
        // instanceof is also false for a null activity; without a place none of the views below
        // are wired and the layout is returned as inflated.
        if (activity instanceof SetPrivatePlaceNameActivity) {
            final Place place = ((SetPrivatePlaceNameActivity) activity).getPlace();
            if (place != null) {

                etPoiName = (EditText) view.findViewById(R.id.et_poi_name);
                etPoiName.setText(place.getLocalizedName());
                etPoiName.requestFocus();
                // Selecting everything means the first keystroke replaces the whole old name.
                etPoiName.selectAll();
                // Added after setText, so filling in the initial name does not reach
                // afterTextChanged.
                etPoiName.addTextChangedListener(this);

                final LinearLayout llPlaceSuggestions = (LinearLayout) view.findViewById(R.id.ll_place_suggestions);

                final ProgressBar pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
                // A tapped suggestion replaces the activity's place outright instead of renaming
                // it, then the activity finishes with a true result.
                final PoiSearchResultAdapter adapter = new PoiSearchResultAdapter(new PoiSearchResultAdapter.OnSearchResultClickedListener() {
                    @Override
                    public void onPlaceClicked(Place poi) {
                        ((SetPrivatePlaceNameActivity) activity).setPlace(poi);
                        ((SetPrivatePlaceNameActivity) activity).setResult(true);
                        activity.finish();
                    }
                });

                final RecyclerView rvPlaceSuggestions = (RecyclerView)view.findViewById(R.id.rv_place_suggestions);
                rvPlaceSuggestions.setLayoutManager(new LinearLayoutManager(view.getContext()));
                rvPlaceSuggestions.setAdapter(adapter);

                // The spinner is hidden only in onResult; onError hides the whole suggestions
                // section instead.
                pbLoading.setVisibility(View.VISIBLE);

                // Distance-ordered search around the place's location with address search turned
                // off, radius 100, precision 1 and at most 40 hits.
                SearchManager.getInstance().search(new ElbedorSearchQuery(ElbedorSearchQuery.SearchContext.PRIVATE_PLACE_SAVING_SUGGESTIONS)
                        .setAttemptAddressSearch(false)
                        .setSearchType(ElbedorSearchQuery.SearchType.SEARCH_TYPE_DISTANCE)
                        .setLocation(place.getLocation())
                        .setRadius(100)
                        .setPrecision(1)
                        .setHitsPerPage(40),
                        new SearchResultListener() {
                            @Override
                            public void onResult(ElbedorSearchResult result) {
                                adapter.addPlaces(result.getSearchResults());
                                pbLoading.setVisibility(View.GONE);
                                rvPlaceSuggestions.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(Exception ex) {
                                llPlaceSuggestions.setVisibility(View.GONE);
                            }
                        });

            }
        }

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final Activity activity = getActivity();
        if (activity != null) {
            // Waits 300 ms before requesting the keyboard, and does nothing if the activity has
            // started finishing during that wait.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (activity.isFinishing()) {
                        return;
                    }
                    InputMethodManager keyboard = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (keyboard != null) {
                        keyboard.showSoftInput(etPoiName, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }, 300);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears existing items so that only the items from the save-only menu remain.
        if (menu != null && menu.size() > 0) {
            menu.clear();
        }
        inflater.inflate(R.menu.only_save, menu);
        // Stays null if the menu is null or lacks the save id; afterTextChanged checks for that.
        miSave = menu != null ? menu.findItem(R.id.btn_save) : null;
    }

    /**
     * Left empty; only afterTextChanged reacts to edits.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (miSave != null) {
            // Deleting all text hides save, and typing a single character such as "a" shows it
            // again.
            miSave.setVisible(StringHelper.isNotEmpty(editable.toString()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final Activity activity = getActivity();
        // All four conditions must hold; otherwise the item falls through to the superclass.
        if (activity instanceof SetPrivatePlaceNameActivity && item.getItemId() == R.id.btn_save
                && etPoiName != null && ((SetPrivatePlaceNameActivity) activity).getPlace() != null) {
            ((SetPrivatePlaceNameActivity) activity).setResult(true);
            ((SetPrivatePlaceNameActivity) activity).getPlace().setName(etPoiName.getText().toString());
            activity.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
