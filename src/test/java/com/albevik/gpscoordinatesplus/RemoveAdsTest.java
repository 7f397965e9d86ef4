/*
 * Robolectric tests of the remove-ads purchase, the ad banner's lifecycle and the analytics
 * events, plus the click throttle and the stored purchase id in GpsUtils. Two shadows registered
 * in @Config sit between the app and the ad banner and analytics. Each shadow records the call
 * name in the shared calls list and then runs the real method, so the tests can check the order of
 * events.
 */
package com.albevik.gpscoordinatesplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ViewFlipper;

import com.albevik.gpscoordinatesplus.activity.MainActivity;
import com.albevik.gpscoordinatesplus.gpsfragment.GpsRecyclerViewFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RemoveAdsTest.AdViewSpy.class, RemoveAdsTest.AnalyticsSpy.class})
public class RemoveAdsTest {
    /** What reached the ad banner and analytics, in order; each spy then calls the real method. */
    static final List<String> calls = new ArrayList<>();

    private final Host host = new Host(true);

    {
        // calls must be static for the static shadow classes to reach it, and each test's new
        // instance empties it here so events never carry over from one test to the next.
        calls.clear();
    }

    /** AdView's own resume, pause and destroy are bridges to BaseAdView's. */
    @Implements(className = "com.google.android.gms.ads.BaseAdView")
    public static class AdViewSpy extends ShadowViewGroup {
        @RealObject Object real;

        @Implementation
        protected void resume() {
            calls.add("resume");
            reflector(AdViewMethods.class, real).resume();
        }

        @Implementation
        protected void pause() {
            calls.add("pause");
            reflector(AdViewMethods.class, real).pause();
        }

        @Implementation
        protected void destroy() {
            calls.add("destroy");
            reflector(AdViewMethods.class, real).destroy();
        }
    }

    @ForType(className = "com.google.android.gms.ads.BaseAdView")
    interface AdViewMethods {
        @Direct void resume();
        @Direct void pause();
        @Direct void destroy();
    }

    @Implements(FirebaseAnalytics.class)
    public static class AnalyticsSpy {
        @RealObject FirebaseAnalytics real;

        @Implementation
        protected void logEvent(String name, Bundle params) {
            calls.add(name);
            reflector(AnalyticsMethods.class, real).logEvent(name, params);
        }
    }

    @ForType(FirebaseAnalytics.class)
    interface AnalyticsMethods {
        @Direct void logEvent(String name, Bundle params);
    }

    // Child 0 of the flipper is the layout with ads.
    private boolean showsAds(MainActivity activity) {
        ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
        return flipper.getDisplayedChild() == 0;
    }

    @Test
    public void removeAdsButtonShowsOnlyInUsLocale() {
        // Each start() builds a new activity, so the second one reads the German locale set just
        // before it.
        assertEquals(View.VISIBLE, host.start().findViewById(R.id.button_remove_ads).getVisibility());
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(View.GONE, host.start().findViewById(R.id.button_remove_ads).getVisibility());
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void clickStartsBuyIntentOnceAndOwnedResultFlipsToNoAds() {
        MainActivity activity = host.start();
        View button = activity.findViewById(R.id.button_remove_ads);
        // Two quick clicks start just one buy request, which carries the id from getNoAdsUuid as
        // its payload.
        button.performClick();
        button.performClick();
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, buy.requestCode);
        assertEquals(GpsUtils.getNoAdsUuid(activity), buy.intent.getStringExtra("developerPayload"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"subscription_no_ads\"}");
        shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, result);
        Host.idle();
        assertTrue(showsAds(activity));

        host.store.grant("subscription_no_ads");
        shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, result);
        Host.idle();
        assertFalse(showsAds(activity));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.no_ads_content_main_frame)
                instanceof GpsRecyclerViewFragment);
    }

    @Test
    public void startWithSubscriptionOwnedShowsNoAds() {
        // The subscription is owned before start, so the ad-free frame holds the list and the
        // frame with ads gets no fragment.
        host.store.grant("subscription_no_ads");
        MainActivity activity = host.start();
        assertFalse(showsAds(activity));
        assertNull(activity.getFragmentManager().findFragmentById(R.id.content_main_frame));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.no_ads_content_main_frame)
                instanceof GpsRecyclerViewFragment);
    }

    @Test
    public void bannerFollowsLifecycleAndAnalyticsLogsEvents() {
        // Nine stored points plus one save make the tenth save, which is logged as save_number_10
        // between the banner's resume and pause. The points persist, so after one more stored
        // point the next save logs save_limit_hit.
        for (int i = 0; i < 9; i++) {
            host.savePoint("P" + i, i);
        }
        host.start();
        host.fix(1, 2);
        host.card(0).saveButton.performClick();
        Host.idle();
        host.controller.pause().stop().destroy();
        assertEquals(List.of("app_open", "resume", "save_number_10", "pause", "destroy"), calls);

        calls.clear();
        host.savePoint("P9", 9);
        host.start();
        host.fix(1, 2);
        host.card(0).saveButton.performClick();
        Host.idle();
        assertTrue(calls.contains("save_limit_hit"));
    }

    @Test
    public void clickThrottleAndUuidRules() throws InterruptedException {
        // A second check right after the first is refused; after 510 ms a check is allowed again.
        assertTrue(GpsUtils.isClickAllowed(host.app));
        assertFalse(GpsUtils.isClickAllowed(host.app));
        Thread.sleep(510);
        assertTrue(GpsUtils.isClickAllowed(host.app));

        // The id is a canonical UUID string that stays the same across calls and is replaced with
        // a new one once the default shared preferences are cleared.
        String uuid = GpsUtils.getNoAdsUuid(host.app);
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertEquals(uuid, GpsUtils.getNoAdsUuid(host.app));
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().clear().commit();
        assertNotEquals(uuid, GpsUtils.getNoAdsUuid(host.app));
    }
}
