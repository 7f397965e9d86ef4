/*
 * Robolectric tests of what the location card's buttons and the menu do once the app runs with the
 * permission granted: sharing as decimal or degrees-minutes-seconds text, opening a geo URI,
 * switching feet and metres, opening the About screen's privacy and terms pages, and closing on
 * Back. Each test gets a fresh Host and starts MainActivity through it. Most tests then feed one
 * fix, click views on card 0 and check the resulting intents, toasts or texts.
 */
package com.albevik.gpscoordinatesplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.albevik.gpscoordinatesplus.activity.AboutActivity;
import com.albevik.gpscoordinatesplus.activity.MainActivity;
import com.albevik.gpscoordinatesplus.gpsfragment.AboutFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CardActionsTest {
    /**
     * The permission is granted before start, so start() shows the card list without a permission
     * prompt.
     */
    private final Host host = new Host(true);

    @Test
    public void shareButtonsSendDecimalOrDmsWithSignatureAndTitle() {
        host.start();
        host.fix(-33.8688, 151.2093);
        host.card(0).shareButton.performClick();
        // The share click shows up as the next activity started on the application, and its intent
        // carries plain text, HTML and the card title as the subject.
        Intent decimal = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, decimal.getAction());
        assertEquals("text/plain", decimal.getType());
        assertEquals("-33.8688,151.2093\nShared from GPS Coordinates Plus",
                decimal.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(decimal.getStringExtra(Intent.EXTRA_HTML_TEXT)
                .contains("<p>-33.8688,151.2093</p><p>Shared from <b>GPS Coordinates Plus</b></p>"));
        assertEquals("Current location", decimal.getStringExtra(Intent.EXTRA_SUBJECT));

        // The same fix in DMS: 33.8688 gives 33°, 0.8688×60 = 52.128 gives 52', and 0.128×60 =
        // 7.68 is shown as 7.7"; the minus sign becomes S.
        host.card(0).shareButtonDms.performClick();
        assertTrue(shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("33°52'7.7\"S,151°12'33.5\"E\n"));
    }

    @Test
    public void mapButtonOpensGeoUriOrToastsWithoutMapApp() {
        host.start();
        host.fix(-33.8688, 151.2093);
        // With nothing that can resolve a geo intent, the click only shows a toast and starts no
        // activity.
        host.card(0).googleMapsButton.performClick();
        assertTrue(ShadowToast.showedToast("No map app is installed"));
        assertNull(shadowOf(host.app).getNextStartedActivity());

        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=-33.8688,151.2093"));
        ResolveInfo mapApp = new ResolveInfo();
        mapApp.activityInfo = new ActivityInfo();
        mapApp.activityInfo.packageName = "com.example.maps";
        mapApp.activityInfo.name = "MapActivity";
        // Once a resolver is registered for exactly this geo URI, the second click starts a view
        // intent with the same data.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(geo, mapApp);
        host.card(0).googleMapsButton.performClick();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(geo.getData(), started.getData());
    }

    @Test
    public void unitsMenuSwitchesFeetAndMetres() {
        MainActivity activity = host.start();
        host.fix(1, 2);
        // The US locale defaults to feet: the Host fix's 10 m accuracy shows as 32.81 ft and its
        // 100 m altitude as 328.1 ft. Each toggle switches both values.
        assertEquals("Accuracy: 32.81 ft", host.card(0).accuracyText.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_units_toggle);
        Host.idle();
        assertEquals("Accuracy: 10.00 m", host.card(0).accuracyText.getText().toString());
        assertEquals("100.0 m", host.card(0).altitudeText.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_units_toggle);
        Host.idle();
        assertEquals("328.1 ft", host.card(0).altitudeText.getText().toString());
    }

    @Test
    public void unitsDefaultFollowsCountry() {
        Locale.setDefault(Locale.GERMANY);
        try {
            host.start();
            host.fix(1, 2);
            assertEquals("Accuracy: 10.00 m", host.card(0).accuracyText.getText().toString());
        } finally {
            // The default locale applies to the whole JVM, so it is restored even when the test
            // fails, which keeps later tests in US units.
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void aboutOpensPrivacyAndTermsWhichAcceptCloses() throws Exception {
        MainActivity main = host.start();
        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent about = shadowOf(host.app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_about_frame) instanceof AboutFragment);
        String[][] pages = {{"privacy", "privacy_dialog"}, {"terms", "terms_dialog"}};
        int[][] ids = {{R.id.button_privacy, R.id.web_view_privacy, R.id.button_privacy_accept},
                {R.id.button_terms, R.id.web_view_terms, R.id.button_terms_accept}};
        // Runs once for privacy and once for terms: it clicks the button, finds the dialog by its
        // tag, checks that the web view loaded the bundled asset and that the asset is not empty,
        // then presses accept.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(ids[i][0]).performClick();
            Host.idle();
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(pages[i][1]);
            WebView page = dialog.getDialog().findViewById(ids[i][1]);
            assertEquals("file:///android_asset/" + pages[i][0] + ".html", shadowOf(page).getLastLoadedUrl());
            assertTrue(activity.getAssets().open(pages[i][0] + ".html").available() > 0);
            dialog.getDialog().findViewById(ids[i][2]).performClick();
            Host.idle();
            // Passes whether accept removed the dialog or only hid it.
            assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
        }
    }

    @Test
    public void backClosesTheApp() {
        MainActivity activity = host.start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
