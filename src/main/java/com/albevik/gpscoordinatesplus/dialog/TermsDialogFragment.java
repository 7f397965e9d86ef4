/*
 * Shows the terms and conditions in a dialog: it inflates a layout holding a WebView, loads the
 * bundled terms.html from the app's assets, and dismisses itself when the accept button is tapped.
 */
package com.albevik.gpscoordinatesplus.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.albevik.gpscoordinatesplus.R;

/**
 *
 * Fragment for Dialog window which displays terms and conditions
 *
 */
public class TermsDialogFragment extends DialogFragment {
		
	/**
	 * An empty public constructor lets the framework recreate the fragment after a configuration
	 * change.
	 */
	public TermsDialogFragment() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_fragment_terms, container, false);
		Button btnAccept = (Button) rootView.findViewById(R.id.button_terms_accept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	    		TermsDialogFragment.this.dismiss();
	        }
	    });
		WebView webView = (WebView) rootView.findViewById(R.id.web_view_terms);
		webView.loadUrl("file:///android_asset/terms.html");
		return rootView;
	}
}
