/*
 * Shows the privacy policy in a dialog: it inflates a layout holding a WebView, loads the bundled
 * privacy.html from the app's assets, and dismisses itself when the accept button is tapped.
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
 * Fragment for Dialog window which displays privacy policy
 *
 */
public class PrivacyDialogFragment extends DialogFragment {
		
	/**
	 * An empty public constructor lets the framework recreate the fragment after a configuration
	 * change.
	 */
	public PrivacyDialogFragment() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_fragment_privacy, container, false);
		Button btnAccept = (Button) rootView.findViewById(R.id.button_privacy_accept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	    		PrivacyDialogFragment.this.dismiss();
	        }
	    });
		WebView webView = (WebView) rootView.findViewById(R.id.web_view_privacy);
		webView.loadUrl("file:///android_asset/privacy.html");
		return rootView;
	}
}
