/*
 * Runs a dialog that lists labels that are not deleted, creates labels by name and toggles them,
 * in one of two modes chosen by ARG_TYPE. In saves mode a tap flips the label's enabled column,
 * and the labels query also projects that column. In POI-detail mode a tap flips the link between
 * the given map object and the label. A second loader then reads the object's current links and
 * passes their label ids to the adapter as the selected set. Each write goes through the content
 * resolver and is followed by change notifications on the two joined label and map object URIs.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.db.HubDescriptor;
import com.elbedor.android.lib.model.Label;
import com.elbedor.android.lib.ui.adapters.LabelsListAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmDialogFragment;

import java.util.ArrayList;

public class LabelsFragment extends UlmDialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private View rootView;
    private LinearLayout btnClose;

    // Types
    public static final byte TYPE_FROM_POI_DETAIL = 0;
    /**
     * In onItemClick and onCreateLoader only this value gives saves behaviour; every other value
     * follows the POI-detail branches there.
     */
    public static final byte TYPE_FROM_SAVES = 1;

    /**
     * Loader ids also select the branch taken in onLoadFinished and onLoaderReset.
     */
    private static final int CURSOR_LOADER_LABELS = 0;
    private static final int CURSOR_LOADER_MAP_OBJECT_LABELS = 1;

    // Arguments
    public static final String ARG_TYPE = "ARG_TYPE";
    public static final String ARG_MAPOBJECT_ID = "ARG_MAPOBJECT_ID";

    private LinearLayout btnLabelAdd;
    private ListView mLvLabels;
    private EditText etLabelAdd;
    private LabelsListAdapter mAdapter;
    /**
     * Read only on POI-detail paths, to link labels and filter the link query.
     */
    private long mMapObjectId;
    private byte mType;

    public static LabelsFragment newInstance(byte type, long mapObjectId) {
        LabelsFragment frag = new LabelsFragment();
        Bundle b = new Bundle();
        b.putByte(ARG_TYPE, type);
        b.putLong(ARG_MAPOBJECT_ID, mapObjectId);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        rootView = inflater.inflate(R.layout.dlg_label_manage, null, false);
        // Read before any loader starts, because onCreateLoader depends on mType and mMapObjectId.
        mType = getArguments().getByte(ARG_TYPE);
        mMapObjectId = getArguments().getLong(ARG_MAPOBJECT_ID);

        etLabelAdd = (EditText) rootView.findViewById(R.id.etLabelAdd);
        btnLabelAdd = (LinearLayout) rootView.findViewById(R.id.btnLabelAdd);

        btnLabelAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String labelName = etLabelAdd.getText().toString();
                labelName = labelName.trim();

                // After trimming, input that is blank or only whitespace adds nothing and leaves
                // the field as it is.
                if (labelName != null && labelName.length() > 0) {
                    // Add new label
                    Label label = new Label(labelName, false);
                    Uri uri = HubDb.insertOrUpdateLabel(getActivity().getContentResolver(), label, false);

                    if (uri != null) {
                        // The new row id is parsed from the last path segment of the returned URI;
                        // for example, a URI ending in /42 gives id 42.
                        label.setId(Long.valueOf(uri.getLastPathSegment()));
                    }

                    // -> select
                    if (mType == TYPE_FROM_POI_DETAIL) {
                        // In POI-detail mode the freshly created label is linked at once as active
                        // to the current map object.
                        HubDb.insertOrUpdateMapObjectLabel(getActivity().getContentResolver(), mMapObjectId, label.getId(), true);
                    }

                    // notify
                    getActivity().getContentResolver().notifyChange(HubDescriptor.Label.CONTENT_URI_JOINED_MAPOBJECTS, null);
                    getActivity().getContentResolver().notifyChange(HubDescriptor.MapObject.CONTENT_URI_JOINED_LABELS, null);

                    // reset, hide keyboard
                    etLabelAdd.setText("");
                    // The field is cleared and the keyboard hidden only after a label was actually
                    // added.
                    InputMethodManager imm = (InputMethodManager) etLabelAdd.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etLabelAdd.getWindowToken(), 0);
                }
            }
        });

            // ListView
        mLvLabels = (ListView) rootView.findViewById(R.id.lvLabels);
        mLvLabels.setOnItemClickListener(this);

        // Loader
        getLoaderManager().initLoader(CURSOR_LOADER_LABELS, null, this);
        // Saves mode runs only the labels loader, because selection there comes from the enabled
        // column rather than from link rows.
        if (mType == TYPE_FROM_POI_DETAIL)
            getLoaderManager().initLoader(CURSOR_LOADER_MAP_OBJECT_LABELS, null, this);

        // Adapter
        mAdapter = new LabelsListAdapter(getActivity(), null);
        // The adapter starts with no cursor; the loader callbacks null-check mAdapter because
        // initLoader is called before it is assigned.
        mLvLabels.setAdapter(mAdapter);


        // Close btn
        btnClose = (LinearLayout) rootView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);
        return builder.create();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Logger.i("LabelsFragment.onCreateLoader: " + id);

        Loader<Cursor> loader = null;

        if (id == CURSOR_LOADER_LABELS) {
            // project
            final String[] projection;
            // Only saves mode projects enabled; label._id is aliased to _id in both projections.
            if (mType == TYPE_FROM_SAVES) {
                projection = new String[]{
                        "label._id AS _id",
                        "label.name",
                        "enabled"
                };
            }
            else {
                projection = new String[]{
                        "label._id AS _id",
                        "label.name"
                };
            }

            // selection
            final String selection = "label.deleted=?";
            // Keeps only labels whose deleted flag is 0; the argument is passed as a string, as
            // selectionArgs require.
            final String[] selectionArgs = {
                    String.valueOf(0)
            };

            loader = new CursorLoader(
                    this.getActivity(),
                    HubDescriptor.Label.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null);
        }
        else if (id == CURSOR_LOADER_MAP_OBJECT_LABELS) {
            // project
            final String[] projection = new String[]{
                    "mapObjectLabel._id AS _id",
                    "mapObjectId",
                    "labelId" };

            // selection
            final String selection = "mapObjectLabel.deleted=? AND mapObjectId=?";
            // Limits the link rows to those of this map object that are not deleted.
            final String[] selectionArgs = {
                    String.valueOf(0),
                    String.valueOf(mMapObjectId)
            };

            loader = new CursorLoader(
                    this.getActivity(),
                    HubDescriptor.MapObjectLabel.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null);
        }

        // An unknown id returns null.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        Logger.i("LabelsFragment.onLoadFinished: " + loader.getId());

        if (loader.getId() == CURSOR_LOADER_LABELS) {
            // A null cursor leaves the adapter's current cursor in place.
            if(mAdapter != null && c != null) {
                mAdapter.swapCursor(c);
            }
        }
        else if (loader.getId() == CURSOR_LOADER_MAP_OBJECT_LABELS) {
            ArrayList<Long> selectedLabelIds = new ArrayList<>();
            // Collects the labelId of every link row; for example, rows with labelId 3 and 7 give
            // [3, 7], and an empty cursor gives an empty list.
            if (c != null && c.moveToFirst()) {
                while (c != null && !c.isAfterLast()) {
                    long lblId = c.getLong(c.getColumnIndexOrThrow("labelId"));

                    selectedLabelIds.add(lblId);

                    c.moveToNext();
                }
            }

            if (mAdapter != null) {
                mAdapter.setSelectedLabelIds(selectedLabelIds);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.i("LabelsFragment.onLoaderReset: " + loader.getId());

        if (loader.getId() == CURSOR_LOADER_LABELS) {
            if (mAdapter != null) {
                mAdapter.swapCursor(null);
            }
        }
        else if (loader.getId() == CURSOR_LOADER_MAP_OBJECT_LABELS) {
            if (mAdapter != null) {
                // Passing null clears the adapter's selected ids together with the loader's data.
                mAdapter.setSelectedLabelIds(null);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Logger.i("LabelsFragment.onItemClick pos: " + position + " id: " + id);

        // Read from a tag on the tapped row view; a missing tag counts as unchecked.
        Boolean wasChecked = (Boolean)v.getTag(R.id.item_list_label_cb_checked);

        //-> Toggle
        // Saves
        if (mType == TYPE_FROM_SAVES) {
            ContentValues cv = new ContentValues();
            // Flips the state: checked writes 0, while unchecked or untagged writes 1.
            if(wasChecked != null && wasChecked) {
                cv.put("enabled", 0);
            }
            else {
                cv.put("enabled", 1);
            }

            // Uses the list row id as the label id, which the projection supplies by aliasing
            // label._id to _id.
            getActivity().getContentResolver().update(HubDescriptor.Label.getContentUriForId(id), cv, null, null);
        }
        // Poi detail
        else {
            // The new link state is the opposite of the row's current checked state.
            boolean active = (wasChecked == null || !wasChecked);

            HubDb.insertOrUpdateMapObjectLabel(getActivity().getContentResolver(), mMapObjectId, id, active);
        }

        // notify
        getActivity().getContentResolver().notifyChange(HubDescriptor.Label.CONTENT_URI_JOINED_MAPOBJECTS, null);
        // Both modes send the same two notifications after their write.
        getActivity().getContentResolver().notifyChange(HubDescriptor.MapObject.CONTENT_URI_JOINED_LABELS, null);
    }
}
