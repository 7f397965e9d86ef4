package com.albevik.gpscoordinatesplus.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.albevik.gpscoordinatesplus.GpsUtils;
import com.albevik.gpscoordinatesplus.R;
import com.albevik.gpscoordinatesplus.database.GpsDatabaseHelper;
import com.albevik.gpscoordinatesplus.database.GpsEntry;

/**
 *
 * Fragment for Dialog window which prompts user for adding/modifying the title
 * of a location
 *
 */
public class SaveDialogFragment extends DialogFragment {
	
	public static GpsEntry entry;
	public static Context appContext;
	public static GpsDatabaseHelper storage;
	private EditText titleInput;
	public boolean editing = false;
	public int editIndex = -1;
	
	public SaveDialogFragment() {}
	
	/** Set current context */
	public void setContext(Context cIn) {
		appContext = cIn;
	}
	
	/** Set entry which is being saved or modified */
	public void setEntry(GpsEntry entryIn) {
		entry = entryIn;
	}
	
	/** Set editing state for a previously saved entry */
	public void setEditState(boolean stateIn, int editIndexIn) {
		editing = stateIn;
		editIndex = editIndexIn;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState){
	  super.onActivityCreated(savedInstanceState);

	  // Show the soft keyboard when the dialog opens
	  this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept so that a dialog rebuilt after rotation or a restored process saves the same way
		outState.putBoolean("editing", editing);
		outState.putInt("edit_index", editIndex);
		outState.putSerializable("entry", entry);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			setContext(getActivity().getBaseContext());
			setEntry((GpsEntry) savedInstanceState.getSerializable("entry"));
			setEditState(savedInstanceState.getBoolean("editing"), savedInstanceState.getInt("edit_index"));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.dialog_gps_title, null);
		
		// Adds GpsEntry title text view
		builder.setView(dialogView);
		builder.setTitle(appContext.getString(R.string.save_dialog_title));
		
		if (editing) {
			builder.setTitle(getString(R.string.edit_saved_dialog_title));
		}
		
		titleInput = (EditText) dialogView.findViewById(R.id.save_title_edittext);
		
		// Open a database helper for saving the entry
		storage = new GpsDatabaseHelper(appContext);

		if (entry != null && ( entry.getTitle() != null ) ) {
			titleInput.setText( entry.getTitle() );
			titleInput.selectAll();
		}
			
		
		// Different actions for clicking the save button and the cancel button
		builder.setPositiveButton(R.string.save_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// If user doesn't specify title given will be blank. Ask them to include one first
				if(titleInput.getText().toString().isEmpty()){
					Toast toast = Toast.makeText(appContext, getString(R.string.save_name_blank_toast), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					TextView v = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
					if( v != null)v.setGravity(Gravity.CENTER);
					toast.show();
				} else {
					if (!editing) {
						// Loads current EditText entry into Gps Point
						entry.setTitle(titleInput.getText().toString());

						// Save location in database and add to currently active entries
						long rowId = storage.insertPoint(entry);
						entry.setId( rowId );
						GpsUtils.addLocation(entry, 1);
					} else if (editIndex >= 0) {
						// If editing a previously saved point, update the title and refresh the data-view
						String title = titleInput.getText().toString();
						storage.updateTitle(entry.getId(),  title);
						GpsUtils.setLocationTitle(title, editIndex);
					}
			
					// Update content fragment
					SharedPreferences sharedPref = appContext.getSharedPreferences(appContext
							.getPackageName(), Context.MODE_PRIVATE);
					sharedPref.edit().putBoolean("refresh_indicator", true).apply();
					Toast.makeText(appContext, getString(R.string.gps_saved_toast), Toast.LENGTH_LONG).show(); 
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Toast.makeText(appContext, appContext.getString(R.string.save_cancelled), Toast.LENGTH_SHORT).show();  
			}
		});
		return builder.create();
	}

}
