/*
 * Inflates the About screen and wires its two buttons: the privacy button shows a
 * PrivacyDialogFragment and the terms button a TermsDialogFragment, each through the fragment
 * manager.
 */
package com.albevik.gpscoordinatesplus.gpsfragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albevik.gpscoordinatesplus.R;
import com.albevik.gpscoordinatesplus.dialog.PrivacyDialogFragment;
import com.albevik.gpscoordinatesplus.dialog.TermsDialogFragment;

/**
 *
 * Fragment which displays the "About" text and opens the privacy policy and the terms
 *
 */
public class AboutFragment extends Fragment {

	public AboutFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_about, container, false);
		rootView.findViewById(R.id.button_privacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click shows a new dialog fragment, and the tag is what finds it again in
				// the fragment manager through findFragmentByTag.
				new PrivacyDialogFragment().show(getFragmentManager(), "privacy_dialog");
			}
		});
		rootView.findViewById(R.id.button_terms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new TermsDialogFragment().show(getFragmentManager(), "terms_dialog");
			}
		});
		return rootView;
	}
}
