/*
 * Robolectric tests of how the main screen gets and shows a location. They cover asking for the
 * fine-location permission with or without a rationale, filling the current-location card from a
 * fix, reminders when no fix comes, and dialogs when GPS or every provider is off. They also cover
 * refreshing by pull or swipe, the tutorial hints, and the DMS and rounding rules. Each test
 * builds its own Host and sets the permission and the providers before start(), then drives fixes
 * and clicks and reads the cards, toasts and dialogs.
 */
package com.albevik.gpscoordinatesplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.albevik.gpscoordinatesplus.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void permissionIsAskedWithRationaleAndListShowsOnceGranted() {
        Host host = new Host(false);
        // The activity is made to explain itself first, so the first dialog is the rationale
        // rather than a direct request.
        shadowOf(host.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity activity = host.start();
        // Without the permission the card list is not laid out at all.
        assertNull(activity.findViewById(R.id.gps_recycler_view));
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(rationale).contains("Location permission"));
        assertTrue(Host.texts(rationale).contains("needs your location"));
        ((AlertDialog) rationale).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Granting the permission changes nothing visible by itself; the pause and resume make the
        // activity check again and show the list, whose first card is titled Current location.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.controller.pause().resume();
        Host.idle();
        assertEquals("Current location", host.card(0).titleText.getText().toString());
    }

    @Test
    public void permissionIsAskedWithoutRationale() {
        Host host = new Host(false);
        MainActivity activity = host.start();
        // When no rationale is wanted, the request goes out at once with request code 1 and no
        // dialog appears.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void fixFillsCurrentLocationCard() {
        Host host = new Host(true);
        host.start();
        // The toast appears at start, before any fix arrives.
        assertTrue(ShadowToast.showedToast("Acquiring GPS location…"));
        host.fix(-33.8688, 151.2093);
        GpsAdapter.CardViewHolder card = host.card(0);
        assertEquals(View.VISIBLE, card.coordinateTable.getVisibility());
        assertEquals(View.INVISIBLE, card.progressBar.getVisibility());
        assertEquals("-33.8688000", card.decLatText.getText().toString());
        assertEquals("151.2093000", card.decLonText.getText().toString());
        // For longitude 151.2093, 0.2093×60 = 12.558 gives 12' and 0.558×60 = 33.48 gives 33.5";
        // the positive sign gives E.
        assertEquals("33°52'7.7\"S", card.dmsLatText.getText().toString());
        assertEquals("151°12'33.5\"E", card.dmsLonText.getText().toString());
        // Host fixes carry 10 m accuracy and 100 m altitude, which show as 32.81 ft and 328.1 ft
        // in the default US locale.
        assertEquals("Accuracy: 32.81 ft", card.accuracyText.getText().toString());
        assertEquals("328.1 ft", card.altitudeText.getText().toString());
        assertEquals("45.0°", card.bearingText.getText().toString());
        assertTrue(card.lastUpdatedText.getText().length() > 0);
    }

    @Test
    public void fixWithoutAccuracyAltitudeOrBearingShowsNoneOfTheLastFix() {
        Host host = new Host(true);
        host.start();
        host.fix(10, 20);
        // The refresh between the two fixes makes the second fix replace the first. The bare
        // Location has no accuracy, altitude or bearing, so none of the first fix's values may
        // stay on the card.
        host.pullToRefresh();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(1.5);
        location.setLongitude(2.5);
        host.fix(location);
        assertEquals("", host.card(0).accuracyText.getText().toString());
        assertEquals("No altitude", host.card(0).altitudeText.getText().toString());
        assertEquals("No bearing", host.card(0).bearingText.getText().toString());
    }

    @Test
    public void noFixGivesReminderAfter15sAndGpsTipAfter30s() {
        Host host = new Host(true);
        host.start();
        // Looper time is advanced directly because Host.idle moves only 20 ms; the two 15 s steps
        // reach 15 s and then 30 s after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(ShadowToast.showedToast("Still acquiring GPS location…"));
        // At 15 s only the toast has appeared, with no dialog yet.
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(Host.texts(ShadowDialog.getLatestDialog()).contains("GPS tip"));
    }

    @Test
    public void gpsOffAsksToEnableGpsAndOpensSettings() {
        Host host = new Host(true);
        // The providers are set before start() so the startup check sees GPS off but network on,
        // which leads to the GPS-off dialog rather than the location-off one.
        shadowOf(host.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(host.locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity activity = host.start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(dialog).contains("GPS is off"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The positive button opens the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void everyProviderOffAsksToEnableLocation() {
        Host host = new Host(true);
        shadowOf(host.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(host.locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        host.start();
        assertTrue(Host.texts(ShadowDialog.getLatestDialog()).contains("Location is off"));
    }

    @Test
    public void pullToRefreshReloadsSavedPointsAndRequestsFix() {
        Host host = new Host(true);
        host.start();
        host.fix(10, 20);
        // The point goes straight into the database after start, so it appears only once the pull
        // reloads the list, behind card 0.
        host.savePoint("Saved", 6);
        // Clears the startup toast so the assertion below sees only the toast from the refresh.
        ShadowToast.reset();
        SwipeRefreshLayout swipe = host.pullToRefresh();
        // The spinner stays on until a fix arrives; the next fix turns it off and updates card 0.
        assertTrue(swipe.isRefreshing());
        assertEquals("Saved", host.card(1).titleText.getText().toString());
        assertEquals(View.VISIBLE, host.card(0).progressBar.getVisibility());
        assertTrue(ShadowToast.showedToast("Acquiring GPS location…"));
        host.fix(11, 21);
        assertFalse(swipe.isRefreshing());
        assertEquals("11.0000000", host.card(0).decLatText.getText().toString());
    }

    @Test
    public void swipingCurrentLocationCardRefreshes() {
        Host host = new Host(true);
        host.start();
        host.fix(10, 20);
        ShadowToast.reset();
        // Swiping card 0 requests a new fix with no dialog in between; the progress bar and the
        // toast show that the request started.
        host.swipe(0);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, host.card(0).progressBar.getVisibility());
        assertTrue(ShadowToast.showedToast("Acquiring GPS location…"));
    }

    @Test
    public void tutorialsShowFromMenuHideOnTapAndHintsShowOnce() {
        Host host = new Host(true);
        MainActivity activity = host.start();
        View background = activity.findViewById(R.id.view_tutorial_bg);
        View refreshHint = activity.findViewById(R.id.text_view_tutorial_refresh);
        View deleteHint = activity.findViewById(R.id.text_view_tutorial_delete);
        assertEquals(View.GONE, background.getVisibility());

        // The refresh hint comes with the first fix, but the delete hint does not yet. A tap on
        // the backdrop hides both, and a later fix does not bring the refresh hint back.
        host.fix(10, 20);
        assertEquals(View.VISIBLE, refreshHint.getVisibility());
        assertEquals(View.GONE, deleteHint.getVisibility());
        background.performClick();
        assertEquals(View.GONE, refreshHint.getVisibility());
        assertEquals(View.GONE, background.getVisibility());
        host.fix(11, 21);
        assertEquals(View.GONE, refreshHint.getVisibility());

        // A saved card shown after a reload brings up the delete and rename hints once; after a
        // tap and another reload they stay hidden.
        host.savePoint("Saved", 6);
        host.pullToRefresh();
        assertEquals(View.VISIBLE, deleteHint.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_view_tutorial_editname).getVisibility());
        background.performClick();
        host.pullToRefresh();
        assertEquals(View.GONE, deleteHint.getVisibility());

        // The menu item shows every tutorial view despite the earlier dismissals, and a tap hides
        // them again.
        shadowOf(activity).clickMenuItem(R.id.action_tutorial);
        Host.idle();
        for (int id : new int[]{R.id.view_tutorial_bg, R.id.text_view_tutorial_refresh,
                R.id.text_view_tutorial_dismiss_refresh, R.id.image_view_tutorial_refresh,
                R.id.text_view_tutorial_delete, R.id.text_view_tutorial_dismiss_delete,
                R.id.image_view_tutorial_delete, R.id.text_view_tutorial_editname}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        background.performClick();
        assertEquals(View.GONE, background.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.image_view_tutorial_delete).getVisibility());
    }

    @Test
    public void dmsAndRoundingRules() {
        Host host = new Host(true);
        host.start();
        // A zero latitude shows as N and a zero longitude as W.
        host.fix(0, 0);
        assertEquals("0°0'0.0\"N", host.card(0).dmsLatText.getText().toString());
        assertEquals("0°0'0.0\"W", host.card(0).dmsLonText.getText().toString());

        // 1.25 rounds to 1.3 and -1.04 to -1.0, while 2.675 gives 2.67 because the nearest double
        // to 2.675 lies just below it.
        assertEquals(1.3, GpsAdapter.roundTo(1.25, 1), 0);
        assertEquals(2.67, GpsAdapter.roundTo(2.675, 2), 0);
        assertEquals(-1.0, GpsAdapter.roundTo(-1.04, 0), 0);
        // A negative number of places is refused with IllegalArgumentException.
        try {
            GpsAdapter.roundTo(1.0, -1);
            throw new AssertionError("negative places must throw");
        } catch (IllegalArgumentException expected) {
            // roundTo refuses negative places
        }
    }
}
