/*
 * Robolectric check of MainActivity's first screen on a fresh Host: the support action bar shows
 * with its units, tutorial and about items, and the banner ad is visible and loading after
 * MobileAds has been initialized. The list holds only the current-location card, still waiting for
 * a fix.
 */
package com.albevik.gpscoordinatesplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.albevik.gpscoordinatesplus.activity.MainActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreenShowsActionBarMenuAdAndBlankCurrentLocationCard() {
        Host host = new Host(true);
        MainActivity activity = host.start();

        assertTrue(activity.getSupportActionBar().isShowing());
        // The menu is read from the appcompat Toolbar that backs the support action bar, found by
        // appcompat's own action_bar id.
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        assertNotNull(menu.findItem(R.id.action_units_toggle));
        assertNotNull(menu.findItem(R.id.action_tutorial));
        assertNotNull(menu.findItem(R.id.action_about));
        AdView adView = activity.findViewById(R.id.ad_view);
        assertTrue(adView.isShown());
        assertTrue(adView.isLoading());
        assertNotNull(MobileAds.getInitializationStatus());

        assertEquals(1, host.list().getAdapter().getItemCount());
        GpsAdapter.CardViewHolder card = host.card(0);
        assertEquals("Current location", card.titleText.getText().toString());
        // Before any fix the card shows its progress bar and keeps the coordinate table invisible.
        assertEquals(View.VISIBLE, card.progressBar.getVisibility());
        assertEquals(View.INVISIBLE, card.coordinateTable.getVisibility());
    }
}
