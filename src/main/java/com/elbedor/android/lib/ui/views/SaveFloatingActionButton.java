/*
 * A floating button for saving a place. The host supplies the place, the fragment manager and the
 * tracking values through SaveListener. A click on an already saved place opens an
 * action-selection dialog and refreshes the button when that dialog closes. A click on an unsaved
 * place starts the add-to-list screen through the host. refresh sets the selected state from
 * whether the place is saved, read through the content resolver. Until setSaveListener is called,
 * clicks do nothing and refresh shows the button unselected.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.AddToListActivity;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.fragments.PlaceActionsSelectFragment;

public class SaveFloatingActionButton extends FloatingActionButton {
    public SaveFloatingActionButton(Context context) {
        super(context);
        init();
    }

    public SaveFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SaveFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The saved state is checked again on every click, so the branch follows the current
        // stored state rather than the last refresh.
        setOnClickListener(view -> {
            if (saveListener != null) {
                Context context = getContext();
                Place place = saveListener.getPlace();
                if (context != null && place != null) {
                    if (place.isSaved(context.getContentResolver())) {
                        FragmentManager fragmentManager = saveListener.getFragmentManager();
                        if (fragmentManager != null) {
                            PlaceActionsSelectFragment fragment = PlaceActionsSelectFragment.newInstance(place, saveListener.getTrackingCameFrom());
                            fragment.show(fragmentManager, fragment.getTag());
                            // show only schedules the fragment transaction. Running pending
                            // transactions now makes the dialog exist, so getDialog can attach the
                            // dismiss listener that refreshes the button.
                            fragmentManager.executePendingTransactions();
                            fragment.getDialog().setOnDismissListener(dialog -> refresh());
                        }
                    } else {
                        Intent addToListActivityIntent = AddToListActivity.getDefaultIntent(context, place, saveListener.getHubMessage(),
                                saveListener.getTrackingSaveChannel(), saveListener.getTrackingPoiScreenSource());
                        // The host receives the result; this path does not refresh the button, so
                        // its selected state changes only when refresh is called.
                        saveListener.startActivityForResult(addToListActivityIntent);
                    }
                }
            }
        });
    }

    public void refresh() {
        // With no listener a null place is passed, which leaves the button unselected.
        Place place = saveListener != null ? saveListener.getPlace() : null;
        refresh(place);
    }

    public void refresh(Place place) {
        // Stays false whenever the context or place is missing, so those cases show as not saved.
        boolean saved = false;
        Context context = getContext();

        if (context != null && place != null) {
            saved = place.isSaved(context.getContentResolver());
        }

        setSelected(saved);
    }

    /**
     * Read on every click and refresh; it is held only until it is replaced by another
     * setSaveListener call.
     */
    private SaveListener saveListener;

    public void setSaveListener(SaveListener saveListener) {
        this.saveListener = saveListener;
    }

    public interface SaveListener {
        void startActivityForResult(Intent intent);

        Place getPlace();

        FragmentManager getFragmentManager();

        String getTrackingCameFrom();

        String getTrackingSaveChannel();

        PoiActivity.ScreenSource getTrackingPoiScreenSource();

        HubMessage getHubMessage();
    }
}
