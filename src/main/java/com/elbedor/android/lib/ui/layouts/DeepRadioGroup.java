/*
 * Extends a RadioGroup so that RadioButtons nested at any depth inside child layouts act as one
 * exclusive group. A hierarchy-change listener is installed on the group and on every nested
 * ViewGroup it finds. Each RadioButton that is added, directly or inside an added layout, gets a
 * checked-change listener that calls the group's check, and each removed button loses that
 * listener. Both constructors must call init, or nothing is observed.
 */
package com.elbedor.android.lib.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

/**
 * Functionality of a RadioGroup has been extended by a HierarchyChangeListener.
 * So that the ViewGroups within the RadioGroup are observed for changes and the RadioButtons
 * in it are handled. If a button is added the CheckedChangeListener of the RadioGroup is setted.
 */
public class DeepRadioGroup extends RadioGroup {

    public DeepRadioGroup(Context context) {
        super(context);
        init();
    }

    public DeepRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // RadioGroup forwards hierarchy events for its direct children to this listener; nested
        // levels are reached because the recursive scan also installs it on them.
        this.setOnHierarchyChangeListener(hierarchyChangeListener);
    }

    private OnHierarchyChangeListener hierarchyChangeListener = new OnHierarchyChangeListener() {

        @Override
        public void onChildViewRemoved(View parent, View child) {
            if (child instanceof ViewGroup) {
                // A removed layout is walked recursively, so every RadioButton at any depth inside
                // it is detached, not just the top level.
                for (RadioButton button : getRadioButtonFromGroup((ViewGroup) child))
                    handleRemovedButton(button);
            }
            else if (child instanceof RadioButton)
                handleRemovedButton((RadioButton) child);
        }

        @Override
        public void onChildViewAdded(View parent, View child) {
            if (child instanceof ViewGroup) {
                // Scanning an added layout also installs this listener on every nested ViewGroup,
                // so buttons added deep inside later still arrive here.
                for (RadioButton button : getRadioButtonFromGroup((ViewGroup) child))
                    handleAddedButton(button);
            }
            else if (child instanceof RadioButton)
                handleAddedButton((RadioButton) child);
        }
    };

    public void handleAddedButton(final RadioButton button) {
        int id = button.getId();
        // check works by id, so a button without one gets a generated id first; otherwise it could
        // never be selected through the group.
        if (id == View.NO_ID) {
            id = View.generateViewId();
            button.setId(id);
        }
        // A button that arrives already checked becomes the group's selection, and the group
        // unchecks the previously selected button.
        if (button.isChecked())
            check(id);

        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Uncheck events are ignored; a button is only unchecked by the group's check on
                // another button. The listener is detached while check runs, so state changes that
                // check makes cannot re-enter it, and is reattached afterwards.
                if(isChecked) {
                    button.setOnCheckedChangeListener(null);
                    check(buttonView.getId());
                    button.setOnCheckedChangeListener(this);
                }
            }
        });
    }

    public void handleRemovedButton(final RadioButton button) {
        // Only this button's checked-change listener is cleared; its checked state and id are left
        // as they are.
        button.setOnCheckedChangeListener(null);
    }

    private ArrayList<RadioButton> getRadioButtonFromGroup(final ViewGroup view) {
        // A null group yields an empty list, so callers can loop over the result without checking.
        if (view == null)
            return new ArrayList<RadioButton>();

        ArrayList<RadioButton> list = new ArrayList<RadioButton>();
        getRadioButtonFromGroup(view, list);
        return list;
    }

    /**
     * Depth-first in child order: a LinearLayout holding a RadioButton and a FrameLayout with two
     * more buttons yields those three buttons in that order, and both layouts get the hierarchy
     * listener. The scan never descends into a RadioButton. Setting the listener replaces any
     * hierarchy listener the nested group already had.
     */
    private void getRadioButtonFromGroup(final ViewGroup view, ArrayList<RadioButton> list) {
        view.setOnHierarchyChangeListener(hierarchyChangeListener);
        int count = view.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = view.getChildAt(i);
            if (v instanceof RadioButton)
                list.add((RadioButton) v);
            else if (v instanceof ViewGroup)
                getRadioButtonFromGroup((ViewGroup) v, list);
        }
    }
}
