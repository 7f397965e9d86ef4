package com.albevik.gpscoordinatesplus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albevik.gpscoordinatesplus.activity.MainActivity;
import com.albevik.gpscoordinatesplus.database.GpsDatabaseHelper;
import com.albevik.gpscoordinatesplus.database.GpsEntry;
import com.android.vending.billing.BillingServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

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

    /** Stores a point in the app's database, as an earlier save would have. */
    public void savePoint(String title, long time) {
        new GpsDatabaseHelper(app).insertPoint(
                new GpsEntry(1, 2, 3, 4, 0, 5, time, title, true, true, true, true));
    }

    /** Runs what is due on the main looper, and the next frame's layout. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    public RecyclerView list() {
        return controller.get().findViewById(R.id.gps_recycler_view);
    }

    /** The card at a position, scrolled into view. */
    public GpsAdapter.CardViewHolder card(int position) {
        list().scrollToPosition(position);
        idle();
        return (GpsAdapter.CardViewHolder) list().findViewHolderForAdapterPosition(position);
    }

    /** Swipes a card off sideways, as a finger on the list would. */
    public void swipe(int position) {
        ItemTouchHelper helper = (ItemTouchHelper) list().getItemDecorationAt(0);
        ((ItemTouchHelper.Callback) field(helper, ItemTouchHelper.class, "mCallback"))
                .onSwiped(card(position), ItemTouchHelper.LEFT);
        idle();
    }

    /** Pulls the list down, as a finger would. */
    public SwipeRefreshLayout pullToRefresh() {
        SwipeRefreshLayout swipe = controller.get().findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, SwipeRefreshLayout.class, "mListener"))
                .onRefresh();
        idle();
        return swipe;
    }

    private static Object field(Object object, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a dialog shows. */
    public static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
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
