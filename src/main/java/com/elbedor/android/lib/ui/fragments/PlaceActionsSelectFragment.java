/*
 * Shows a bottom sheet of four actions for one place (go to its list, copy, unsave, move) and
 * closes itself once an action finishes. newInstance stores the place and a source tag in the
 * arguments, and onCreate reads them back into fields before onCreateDialog wires the click
 * handlers that use them. Each action either acts at once, when the place is in exactly one list,
 * or starts a list-selection or list-details activity for a result that onActivityResult turns
 * into a dismiss. Cancel, swiping the sheet away and finished actions all end in dismiss, and
 * onDismiss reports the place to the host activity if it implements PlaceActionsDismissedListener.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.TrackingHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.MyListDetailsActivity;
import com.elbedor.android.lib.ui.activities.MyListsSelectionDialogActivity;

import java.util.ArrayList;
import java.util.Objects;

public class PlaceActionsSelectFragment extends BottomSheetDialogFragment {

    /**
     * Argument keys that newInstance writes and onCreate reads, so both sides must use these same
     * constants.
     */
    private static final String EXTRA_PLACE = "EXTRA_PLACE";
    private static final String EXTRA_CAME_FROM = "EXTRA_CAME_FROM";

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, and only
     * REQUEST_GOTO_SINGLE_LIST gets handling beyond dismiss.
     */
    private static final int REQUEST_GOTO_SINGLE_LIST = 1001;
    private static final int REQUEST_GOTO_MULTI_LIST = 1002;
    private static final int REQUEST_COPY_TO_LIST = 1003;
    private static final int REQUEST_UNSAVE_MULTI_LIST = 1004;
    private static final int REQUEST_MOVE_TO_LIST = 1005;

    private Place place;
    private String cameFrom;

    /**
     * Values travel in the arguments bundle, not constructor fields, so the framework can restore
     * them when it recreates the fragment.
     */
    public static PlaceActionsSelectFragment newInstance(Place place, String cameFrom) {
        PlaceActionsSelectFragment fragment = new PlaceActionsSelectFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_PLACE, place);
        bundle.putString(EXTRA_CAME_FROM, cameFrom);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments, place and cameFrom stay null.
        if (args != null){
            place = args.getParcelable(EXTRA_PLACE);
            cameFrom = args.getString(EXTRA_CAME_FROM);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back press or an outside tap takes the same dismiss path as a finished action.
        dismiss();
    }


    private final BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // A swipe fully down reports STATE_HIDDEN, which is turned into a dismiss; slide
            // progress is ignored.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // Only host activities implementing the listener are told; the place passed is whatever
        // onCreate read, possibly null.
        if (activity instanceof PlaceActionsDismissedListener) {
            ((PlaceActionsDismissedListener) activity).onPlaceActionsDismissed(place);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        View contentView = View.inflate(getContext(), R.layout.fragment_place_actions, null);
        dialog.setContentView(contentView);

        // setContentView puts contentView inside the sheet container, whose CoordinatorLayout
        // params hold the BottomSheetBehavior that receives the swipe callback.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent())
                .getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if (behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        LinearLayout goToListLayout = contentView.findViewById(R.id.llGoToList);
        LinearLayout copyToListLayout = contentView.findViewById(R.id.llCopyToList);
        LinearLayout unsaveLayout = contentView.findViewById(R.id.llUnsave);
        LinearLayout moveToListLayout = contentView.findViewById(R.id.llMoveToList);

        // Context and resolver are captured once for use inside the click lambdas.
        final Context context = requireContext();
        final ContentResolver resolver = context.getContentResolver();

        goToListLayout.setOnClickListener(v -> {
            // Memberships are re-read on every click. With exactly one list its details open
            // directly; with zero or two or more lists the selection activity decides.
            ArrayList<HubList> lists = new ArrayList<>(place.getLists(resolver));
            if (lists.size() == 1) {
                startActivityForResult(MyListDetailsActivity.getDefaultIntent(context, lists.get(0).getId(), cameFrom), REQUEST_GOTO_SINGLE_LIST);
            } else {
                startActivityForResult(MyListsSelectionDialogActivity.getGoToListIntent(context, place, cameFrom), REQUEST_GOTO_MULTI_LIST);
            }
        });

        copyToListLayout.setOnClickListener(v -> {
            // The tracking event records where the copy started, using the cameFrom tag.
            TrackingManager.getInstance().tagEvent("POI_copy_initiated", "copy_channel", cameFrom);
            startActivityForResult(MyListsSelectionDialogActivity.getCopyToListIntent(context, place, cameFrom), REQUEST_COPY_TO_LIST);
        });

        unsaveLayout.setOnClickListener(v -> {
            ArrayList<HubList> lists = new ArrayList<>(place.getLists(resolver));
            // With exactly one list the place is removed right here, a toast names the place and
            // list, the unsave is tracked and the sheet closes with no activity result involved.
            if (lists.size() == 1) {
                HubList list = lists.get(0);
                list.removePlace(resolver, place);
                Toast.makeText(context, getString(R.string.place_removed_from_list, place.getLocalizedName(), list.getName()), Toast.LENGTH_LONG).show();
                TrackingHelper.trackUnsave(resolver, place, list, cameFrom);
                dismiss();
            } else {
                startActivityForResult(MyListsSelectionDialogActivity.getUnsaveIntent(context, place, cameFrom), REQUEST_UNSAVE_MULTI_LIST);
            }
        });

        moveToListLayout.setOnClickListener(v -> {
            // The tracking event records where the move started, using the cameFrom tag.
            TrackingManager.getInstance().tagEvent("POI_move_initiated", "move_channel", cameFrom);
            startActivityForResult(MyListsSelectionDialogActivity.getMoveToListIntent(context, place, cameFrom), REQUEST_MOVE_TO_LIST);
        });

        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every known request ends in dismiss, whatever the result code, so the sheet never
        // reopens after an action.
        switch (requestCode) {
            case REQUEST_COPY_TO_LIST:
            case REQUEST_GOTO_MULTI_LIST:
            case REQUEST_UNSAVE_MULTI_LIST:
            case REQUEST_MOVE_TO_LIST:
                dismiss();
                break;
            case REQUEST_GOTO_SINGLE_LIST:
                // When the details screen reports its list deleted, a snackbar is shown from the
                // result extras; requireNonNull throws if the result carried no extras.
                if (resultCode == MyListDetailsActivity.RESULT_LIST_DELETED) {
                    MyListDetailsActivity.showListDeletedSnackbar(requireActivity(), Objects.requireNonNull(data.getExtras()));
                }
                dismiss();
                break;
            default:
                // Unknown request codes fall through to the default handling.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Optional callback a host activity implements to learn which place the sheet closed for.
     */
    public interface PlaceActionsDismissedListener {
        void onPlaceActionsDismissed(Place place);
    }
}
