/*
 * Edits a place's note. The intent carries the place name, shown as the title, and the current
 * note, put in the text field. The save button returns the field's text under EXTRA_NOTE with
 * RESULT_OK and closes.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/** Edits the user's note on a place; saving returns it (EXTRA_NOTE). */
public class UserNoteActivity extends ElbedorActivity {

    /**
     * The same key carries the note in and the edited note back out.
     */
    public static final String EXTRA_NOTE = "EXTRA_NOTE";
    private static final String EXTRA_PLACE_NAME = "EXTRA_PLACE_NAME";

    /** The channel names the screen that asks for the note. */
    public static Intent getDefaultIntent(Context context, String placeName, String note, String channel) {
        return new Intent(context, UserNoteActivity.class).putExtra(EXTRA_PLACE_NAME, placeName).putExtra(EXTRA_NOTE, note);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_note);
        setTitle(getIntent().getStringExtra(EXTRA_PLACE_NAME));
        final EditText note = findViewById(R.id.et_user_note);
        note.setText(getIntent().getStringExtra(EXTRA_NOTE));
        // Leaving without saving sets no result, so the caller gets RESULT_CANCELED and no note.
        findViewById(R.id.btn_user_note_save).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_NOTE, note.getText().toString()));
            finish();
        });
    }
}
