package com.albevik.gpscoordinatesplus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albevik.gpscoordinatesplus.activity.MainActivity;
import com.android.vending.billing.BillingServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part under Robolectric: the device's location and permission, and the Play Store. */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final LocationManager locationManager =
            (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    public final BillingServiceStandIn store = new BillingServiceStandIn(app);
    public ActivityController<MainActivity> controller;

    /** The device with GPS on and the permission granted or not, and the Play Store bound. */
    public Host(boolean permissionGranted) {
        if (permissionGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        store.addSubscription("subscription_no_ads", "$0.99");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store);
    }

    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** A GPS fix with accuracy, altitude and bearing. */
    public void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setAltitude(100.0);
        location.setBearing(45f);
        location.setTime(System.currentTimeMillis());
        fix(location);
    }

    public void fix(Location location) {
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public RecyclerView list() {
        return controller.get().findViewById(R.id.gps_recycler_view);
    }

    public GpsAdapter.CardViewHolder card(int position) {
        return (GpsAdapter.CardViewHolder) list().findViewHolderForAdapterPosition(position);
    }

    /** The visible texts of a view and its children, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
