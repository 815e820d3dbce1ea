package com.elbedor.android.lib.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;

import com.elbedor.android.lib.R;

/**
 * Asked when the device's changes could not be synced before a log-in, sign-up or logout: go on
 * anyway, try the sync again, or give the action up.
 */
public class PreAccountActionSyncFailedDialog extends AlertDialog {

	public PreAccountActionSyncFailedDialog(Context context, OnClickListener continueListener, OnClickListener retryListener,
			OnClickListener abortListener) {
		super(context);
		setTitle(R.string.sync_failed_dialog_title);
		setMessage(context.getString(R.string.sync_failed_dialog_text));
		// Positive goes on without the sync, neutral retries it, negative gives the action up.
		setButton(BUTTON_POSITIVE, context.getString(R.string.continue_button), continueListener);
		setButton(BUTTON_NEUTRAL, context.getString(R.string.retry), retryListener);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), abortListener);
		// the task waits for one of the three answers
		setCancelable(false);
	}
}
