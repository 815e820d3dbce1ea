/*
 * Lets the user name a new private list, either by typing or by tapping a suggested name, then
 * stores it and finishes the host activity with the new list's id as the result. When the host is
 * a CreateListActivity, onCreateView reads the place, message and creation channel from it and
 * fills a suggestion list, or hides the suggestion views when there are none. Pressing Enter and
 * the save menu item both end in saveList, which persists the list, shows a toast and tags a
 * tracking event before returning RESULT_OK. The didSelectNameSuggestion flag is set by a
 * suggestion tap and cleared by any later edit or other key, so tracking can tell suggested names
 * from custom ones.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.CreateListActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.List;

public class CreateListFragment extends ElbedorFragment implements View.OnKeyListener, AdapterView.OnItemClickListener {


	/**
	 * Extra key under which saveList puts the new list's id in the result Intent.
	 */
	private static final String LIST_ID = "LIST_ID";

	private EditText etListName;
	/**
	 * Stays null when the host is not a CreateListActivity; onItemClick is only registered when
	 * this list is non-empty.
	 */
	private List<String> suggestions;
	private boolean didSelectNameSuggestion;
	/**
	 * Stays null for other hosts and is then passed as null to the tracking event.
	 */
	private String listCreationChannel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final Activity activity = getActivity();
		final LayoutInflater layoutInflater = LayoutInflater.from(activity);
		final View root = layoutInflater.inflate(R.layout.fragment_create_list, container, false);

		etListName = (EditText) root.findViewById(R.id.et_listName);
		etListName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit, including typing after picking a suggestion, marks the name as custom
				// again.
				didSelectNameSuggestion = false;
			}
		});
		etListName.setOnKeyListener(this);

		// Other host activities get no suggestions at all, and the suggestion views keep their
		// layout visibility.
		if (activity instanceof CreateListActivity) {
			CreateListActivity createListActivity = (CreateListActivity) activity;
			Place place = createListActivity.getPlace();
			HubMessage message = createListActivity.getMessage();
			listCreationChannel = createListActivity.getListCreationChannel();

			suggestions = HubList.getNameSuggestions(activity, place, message);
			// With no suggestions, both the title and its card are hidden rather than showing an
			// empty list.
			if (!suggestions.isEmpty()) {
				ListView llListNameSuggestions = (ListView) root.findViewById(R.id.ll_list_name_suggestions);
				llListNameSuggestions.setAdapter(
						new ArrayAdapter<String>(
								activity,
								R.layout.list_name_suggestion_item,
								R.id.tv_list_name_suggestion,
								suggestions
						)
				);
				llListNameSuggestions.setOnItemClickListener(this);
			} else {
				root.findViewById(R.id.tv_list_name_suggestions_title).setVisibility(View.GONE);
				root.findViewById(R.id.cv_list_name_suggestions).setVisibility(View.GONE);
			}
		}

		// Needed so onOptionsItemSelected receives the save button.
		setHasOptionsMenu(true);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Show the keyboard after 300 ms
		final Activity activity = getActivity();
		if (activity != null) {
			// The Handler is created on the main thread here, so the runnable runs there 300 ms
			// later; the activity may have started finishing by then, which the check below
			// handles.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					if (activity.isFinishing()) {
						return;
					}

					InputMethodManager imm = (InputMethodManager) activity.getSystemService(
							Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.showSoftInput(etListName, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			}, 300);
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

		// Detect return key
		if (getActivity() != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
			saveList();
			return true;
		}
		didSelectNameSuggestion = false;
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// The position indexes straight into suggestions because the adapter was built from this
		// same list.
		String name = suggestions.get(i);
		etListName.setText("");
		etListName.append(name);
		// Set after setText and append because both trigger afterTextChanged, which would
		// otherwise clear the flag again.
		didSelectNameSuggestion = true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.btn_save) {
			saveList();
			return true;
		} else {
			return false;
		}
	}

	private void saveList() {
		final Activity activity = getActivity();
		final String listName = etListName.getText().toString();

		// An empty name does nothing and keeps the screen open; a name of only spaces passes this
		// check.
		if (listName.length() > 0 && activity != null) {
			HubList list = new HubList(activity, HubList.ListType.PRIVATE, listName);

			list.persist(activity.getContentResolver());

			Toast.makeText(activity, getString(R.string.list_created, listName), Toast.LENGTH_LONG).show();

			// Sent as list_name_type, e.g. a suggestion tapped and saved unedited gives
			// "from_suggestion".
			String nameType = didSelectNameSuggestion ? "from_suggestion" : "custom";

			TrackingManager.getInstance().tagEvent(
					"List_created",
					list.getTrackingParams(),
					"list_name_type", nameType,
					"list_creation_channel", listCreationChannel
			);

			// Return the list ID as result
			Intent resultData = new Intent();
			resultData.putExtra(LIST_ID, list.getId());
			// The result must be set before finish so the caller receives RESULT_OK and the id.
			activity.setResult(Activity.RESULT_OK, resultData);
			activity.finish();
		}
	}
}
