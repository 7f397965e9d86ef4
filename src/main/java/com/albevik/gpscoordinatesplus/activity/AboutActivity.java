/*
 * Shows the about screen by inflating its layout and placing a new AboutFragment into the
 * content_about_frame container when the activity is created.
 */
package com.albevik.gpscoordinatesplus.activity;

import android.app.Activity;
import android.os.Bundle;

import com.albevik.gpscoordinatesplus.R;
import com.albevik.gpscoordinatesplus.gpsfragment.AboutFragment;

/**
 *
 * Displays "About" text for application
 *
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		// Display the about fragment
		AboutFragment aboutFrag = new AboutFragment();
		// replace removes any fragment already held by that frame.
		getFragmentManager().beginTransaction().replace(R.id.content_about_frame, aboutFrag).commit();	
	}

}
