package com.albevik.gpscoordinatesplus.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import com.albevik.gpscoordinatesplus.R;

/**
 *
 * Fragment for Dialog window which tells the user that the save limit is reached
 *
 */
public class LimitDialog extends DialogFragment {

	public static Context appContext;

	public LimitDialog() {}

	/** Set current context */
	public void setContext(Context cIn) {
		appContext = cIn;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A dialog rebuilt in a restored process has no context set yet
		if (savedInstanceState != null) {
			setContext(getActivity().getBaseContext());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(appContext.getString(R.string.limit_dialog_title));
		builder.setMessage(appContext.getString(R.string.limit_dialog_body));
		builder.setPositiveButton(R.string.ok, null);
		return builder.create();
	}
}
