/*
 * Shows the place handed over by the hosting AddToListActivity together with the user's lists, and
 * saves the place into the list the user taps or into a list just created. onCreateView takes the
 * place, message, save channel and screen source from the activity, reloads the place from the
 * local database, sets the activity result to false and calls loadLists. loadLists fills the
 * adapter in a background task and calls updateUI once the fragment is resumed. updateUI redraws
 * the place header and decides on a follow-up screen: naming for an unsaved private place, or list
 * creation when the user has no lists. onActivityResult handles those screens and the note editor,
 * and savePlaceToList does the saving, persisting the message first when needed.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceUtilities;
import com.elbedor.android.lib.ui.activities.AddToListActivity;
import com.elbedor.android.lib.ui.activities.CreateListActivity;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.activities.SetPrivatePlaceNameActivity;
import com.elbedor.android.lib.ui.activities.UserNoteActivity;
import com.elbedor.android.lib.ui.adapters.MyListsAddToAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Fragment displaying a list to add a specific Place to.
 * It includes the possibility to directly create a new list
 *
 */
public class AddToListFragment extends ElbedorFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, and automatic
	 * and manual list creation share one branch.
	 */
	private static final int REQUEST_AUTO_CREATE_LIST = 1000;
	private static final int REQUEST_MANUAL_CREATE_LIST = 1001;
	private static final int REQUEST_CODE_USER_NOTE = 1002;
	private static final int REQUEST_CODE_PRIVATE_PIN = 1003;

	/**
	 * Extra key under which the list creation screen returns the local id of the new list.
	 */
	private static final String LIST_ID = "LIST_ID";

	private ListView listView;
	private MyListsAddToAdapter contentAdapter;
	private TextView placeName;
	private ImageView placeImage;
	private ImageView notesImage;
	private TextView notePlaceholder;
	private TextView placeCategory;
	private TextView placeDistance;
	private TextView placeLocation;
	private Place place;

	/**
	 * Counts list taps in onItemClick so that only the first tap saves the place and finishes the
	 * activity.
	 */
	private int listCountSelected;

	/**
	 * Lists from the last completed load; null until then, which lets updateUI tell "not loaded
	 * yet" apart from "no lists".
	 */
	private List<HubList> lists;

	private String saveChannel;

	private HubMessage message;

	private ProgressBar loadingSpinner;

	/**
	 * Replaced on every loadLists call; a still-running earlier task is cancelled first.
	 */
	private AsyncTask<Void, Void, List<HubList>> loadingTask;

	private PoiActivity.ScreenSource poiScreenCameFrom;
	/**
	 * Set once the note was changed on this screen, and passed along when the save event is
	 * tagged.
	 */
	private boolean noteEditedPriorToSaving;
	/**
	 * Keeps the private-place naming screen from being started more than once.
	 */
	private boolean privatePinActivityOpened;
	/**
	 * Records that the naming screen came back, so automatic list creation waits for it.
	 */
	private boolean privatePinActivityReturned;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View retView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_add_to_list, container, false);
		this.placeName = (TextView) retView.findViewById(R.id.mylist_item_name);
		this.placeImage = (ImageView) retView.findViewById(R.id.my_list_item_image);
		this.placeCategory = (TextView) retView.findViewById(R.id.mylist_item_category);
		this.placeDistance = (TextView) retView.findViewById(R.id.mylist_item_distance);
		this.placeLocation = (TextView) retView.findViewById(R.id.mylist_item_location);
		this.notesImage = (ImageView) retView.findViewById(R.id.mylist_notes);
		this.notePlaceholder = (TextView) retView.findViewById(R.id.note_placeholder);

		View retCvUserNote = retView.findViewById(R.id.cv_user_note);
		// The note card may be absent from the layout, so its listener is set only when it exists.
		if (retCvUserNote != null) {
			retCvUserNote.setOnClickListener(this);
		}

		retView.findViewById(R.id.btn_create_new_list).setOnClickListener(this);

		listView = (ListView) retView.findViewById(R.id.available_lists);
		listView.setOnItemClickListener(this);

		loadingSpinner = (ProgressBar) retView.findViewById(R.id.pbLoading);

		Activity activity = getActivity();
		// The place, message and channel are filled in only when the host is AddToListActivity.
		if (activity != null && activity instanceof AddToListActivity) {

			AddToListActivity addToListActivity = (AddToListActivity) activity;
			this.place = addToListActivity.getPlace();
			this.message = addToListActivity.getMessage();
			this.saveChannel = addToListActivity.getSaveChannel();
			this.poiScreenCameFrom = addToListActivity.getPoiScreenSource();

			// Load current and possible private data of this place
			this.place.loadFromLocalDb(activity.getContentResolver());

			// start with set result set to false, we will see whether we have to change it
			addToListActivity.setResult(false);
		}

		// The view starts with the list hidden and the spinner shown until the task delivers.
		loadLists();

		return retView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		FragmentActivity activity = getActivity();

		if (activity == null) {
			return;
		}

		switch (requestCode) {
			case REQUEST_AUTO_CREATE_LIST:    // FALL THROUGH

			case REQUEST_MANUAL_CREATE_LIST:

				// On success the new list is read back from the local database by its id, and the
				// place is saved to it; the result turns true only in that case. A missing id
				// arrives as -1 and saves nothing.
				if (resultCode == Activity.RESULT_OK) {

					// get the ID of the list just created ...
					Long listId = data.getLongExtra(LIST_ID, -1);

					// If we get an ID ...
					if (listId != -1) {
						// let's try to get the list from the Hub
						HubList list = HubList.queryByLocalId(activity.getContentResolver(), listId);

						// ... and save the currently selected place to that list.
						savePlaceToList(this.place, list);

						if (activity instanceof AddToListActivity) {
							((AddToListActivity) activity).setResult(true);
						}
					}
				}

				// A cancelled manual creation keeps this screen open so the user can pick a list.
				// Any successful creation closes it, and so does a cancelled automatic one: there
				// requestCode is REQUEST_AUTO_CREATE_LIST, the break is skipped and finish runs.
				if (resultCode != Activity.RESULT_OK && requestCode != REQUEST_AUTO_CREATE_LIST) {
					break;
				}

				// In any case if we get a result from the list creation it's the time to close this Activity and go back to the Place's screen
				activity.finish();
				break;

			case REQUEST_CODE_USER_NOTE:

				if (resultCode == Activity.RESULT_OK && data != null) {
					String oldNote = this.place.getUserNote();

					String newNote = data.getStringExtra("EXTRA_NOTE");

					boolean noteChanged = false;
					// The note counts as changed when it goes from set to null or to different
					// text. Null to null, or the same text, leaves the place as it is and does not
					// persist it.
					if (newNote == null && oldNote != null || newNote != null && !newNote.equals(oldNote)) {
						noteChanged = true;
					}

					if (noteChanged) {
						this.place.setUserNote(newNote);
						this.place.persist(activity.getContentResolver());
						noteEditedPriorToSaving = true;
					}
				}
				break;

			case REQUEST_CODE_PRIVATE_PIN:
				if (resultCode == Activity.RESULT_OK && data != null) {
					// The naming screen returns an updated place, which replaces the one here and
					// in the activity so that later saves use it.
					Place place = data.getParcelableExtra("EXTRA_PLACE");

					if (place != null) {
						this.place = place;
						if (activity instanceof AddToListActivity) {
							((AddToListActivity) activity).setPlace(place);
						}
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
					// Cancelling the naming screen also closes this screen.
					activity.finish();
				}
				// Set for every result code, so updateUI may start automatic list creation
				// afterwards.
				privatePinActivityReturned = true;
				break;
			default:
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the return from a started screen, so the follow-up
		// checks in updateUI rely on the pin flags.
		updateUI();
	}

	private void loadLists() {

		final Activity activity = getActivity();

		if (activity == null) {
			return;
		}

		// If we have any content adapter, we remove all elements from it
		if (this.contentAdapter != null) {
			this.contentAdapter.clear();
		}

		// Then, if we have any loading task running, we cancel it
		if (this.loadingTask != null) {
			this.loadingTask.cancel(true);
		}

		final ContentResolver cr = activity.getContentResolver();

		// Hide list container and display loading spinner
		this.listView.setVisibility(View.GONE);
		this.loadingSpinner.setVisibility(View.VISIBLE);

		// ... and finally create and start the new loading task
		this.loadingTask = new AsyncTask<Void, Void, List<HubList>>() {
			@Override
			protected List<HubList> doInBackground(final Void... params) {
				// Runs off the main thread; the lists are requested with ListSort.LAST_INTERACTION
				// and put into a new ArrayList.
				return new ArrayList<>(HubList.queryForUI(cr, HubList.ListSort.LAST_INTERACTION));
			}

			@Override
			protected void onPostExecute(final List<HubList> lists) {

				if (isCancelled()) {
					return;
				}

				AddToListFragment.this.lists = lists;

				// The adapter is created on the first load and refilled on later ones.
				if (contentAdapter == null) {
					contentAdapter = new MyListsAddToAdapter(activity, lists, AddToListFragment.this);
					AddToListFragment.this.listView.setAdapter(contentAdapter);
				} else {
					contentAdapter.clear();
					contentAdapter.addAll(lists);
					contentAdapter.notifyDataSetChanged();
				}

				// When the fragment is not resumed, onResume calls updateUI later instead.
				if (isResumed()) {
					updateUI();
				}
			}
		};
		this.loadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void updateUI() {

		// The image, note icon and distance are reset first. The category icon, and possibly a
		// cover image, are then set on a clean view.
		placeImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
		notesImage.setVisibility(View.GONE);
		placeDistance.setVisibility(View.GONE);

		listView.setVisibility(View.VISIBLE);
		loadingSpinner.setVisibility(View.GONE);

		placeName.setText(place.getLocalizedName());
		placeCategory.setText(place.getPrimaryCategory().getLocalizedName());
		placeLocation.setText(place.getLocalizedLocationDescription());

		int catId = place.getPrimaryCategory().getCategoryIconDrawableResourceId();
		placeImage.setImageResource(catId);

		String userNote = place.getUserNote();

		if (notePlaceholder != null) {
			if (userNote != null && userNote.length() > 0) {
				notePlaceholder.setText(userNote);
			} else {
				notePlaceholder.setText(R.string.write_a_note);
			}
		}

		Long poiId = place.getUniqueId();

		// A cover image is requested only for places with a unique id. A returned bitmap replaces
		// the category icon, while an error keeps the icon and is only logged.
		if (poiId != null) {
			ElbedorImageLoader.getInstance().getCoverImage(poiId, ElbedorImageLoader.Size.THUMB, true, new ImageLoader.ImageListener() {

				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					// Volley may call this with a null bitmap, as in an immediate call while
					// loading, so only a real bitmap is shown.
					if (response.getBitmap() != null) {
						placeImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
						placeImage.setImageBitmap(response.getBitmap());
					}
				}

				@Override
				public void onErrorResponse(com.android.volley.VolleyError error) {
					Logger.v("AddToListFragment.loadImage", "Image error");
				}
			});
		}

		FragmentActivity activity = getActivity();

		if (activity != null) {
			// An unsaved private place gets named first. Automatic creation needs loaded but empty
			// lists, and either a naming screen that was never opened or one that has returned.
			// Example: an unsaved private place and no lists open only the naming screen on the
			// first pass; after its result, the next resume opens list creation.
			if (place.getType() == Place.Type.PRIVATE && !place.isPersisted() && !privatePinActivityOpened) {
				startActivityForResult(SetPrivatePlaceNameActivity.getDefaultIntent(activity, place), REQUEST_CODE_PRIVATE_PIN);
				privatePinActivityOpened = true;
				privatePinActivityReturned = false;
			} else if (lists != null && lists.isEmpty() && (!privatePinActivityOpened || privatePinActivityReturned)) { // If the list adapter is empty, i.e. if the user does not
				// have any list yet, we directly create a new list
				startActivityForResult(CreateListActivity.getDefaultIntent(activity, place, message, "auto_" + this.saveChannel), REQUEST_AUTO_CREATE_LIST);
			}
		}
	}

	/**
	 * Checks wheather or not the place is already in the given list
	 */
	public boolean isInList(HubList list) {
		// Compares the ids of the lists holding the place with the given list's id; without an
		// activity, or with no lists, the answer is false.
		Activity activity = getActivity();

		if (activity != null) {
			Collection<HubList> poiLists = place.getLists(activity.getContentResolver());

			if (poiLists != null) {
				for (HubList poiList : poiLists) {
					Long id = poiList.getId();

					if (id != null && id.equals(list.getId())) {
						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	public void onClick(View view) {
		// Both buttons start screens whose results come back through onActivityResult; the
		// "manual_" channel prefix sets this path apart from the "auto_" one.
		if (view.getId() == R.id.cv_user_note) {
			final Context ctx = getContext();
			if (ctx != null) {
				startActivityForResult(UserNoteActivity.getDefaultIntent(ctx, place.getLocalizedName(), place.getUserNote(), "save_to_list_screen"), REQUEST_CODE_USER_NOTE);
			}
		}
		if (view.getId() == R.id.btn_create_new_list) {
			final Context ctx = getContext();
			if (ctx != null) {
				startActivityForResult(CreateListActivity.getDefaultIntent(ctx, place, message, "manual_" + this.saveChannel), REQUEST_MANUAL_CREATE_LIST);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Activity activity = getActivity();

		if (activity != null) {
			// The counter is raised before the check, so the first tap sees 1 and goes on while
			// every later tap returns.
			if (++this.listCountSelected > 1) {
				return;
			}

			HubList list = contentAdapter.getItem(position);

			savePlaceToList(this.place, list);

			if (activity instanceof AddToListActivity) {
				((AddToListActivity) activity).setResult(true);
			}
			activity.finish();
		}
	}

	private void savePlaceToList(Place place, HubList list) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		ContentResolver cr = activity.getContentResolver();

		// The place is linked to the message only if it is persistable, a message exists and it
		// has no message id yet. The message is persisted first when it is neither marked
		// persisted nor found locally by its id.
		if (place.isPersistable() && this.message != null && this.place.getMessageId() == null) {
			boolean presisted = false;
			if (message.isPersisted()) {
				presisted = true;
			} else {
				HubMessage temp = HubMessage.queryByLocalId(cr, message.getId());
				if (temp != null) {
					presisted = true;
				}
			}
			if (!presisted) {
				this.message.setTrigger(HubMessage.MessageTrigger.IMPLICIT_BY_POI_SAVE);
				this.message.persist(cr);
			}
			place.setMessageId(message.getId());
			place.persist(cr);
		}

		list.addPlace(cr, place);

		// A missing message or message id is tagged as 0.
		long messageId = message != null ? message.getId() != null ? message.getId() : 0 : 0;
		PlaceUtilities.tagSaveEvent(place, this.saveChannel, this.poiScreenCameFrom, messageId, noteEditedPriorToSaving, list);

		Toast.makeText(activity, getString(R.string.place_saved_to_list, list.getName()), Toast.LENGTH_LONG).show();
	}
}
