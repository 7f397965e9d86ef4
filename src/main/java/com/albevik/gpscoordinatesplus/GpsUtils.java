/*
 * Static helpers used by the card adapter and other screens: opening the save or edit dialog for
 * an entry, changing the static MainActivity.entries list, choosing default units from the device
 * country, throttling clicks and keeping a persistent random id. Click timing and the id are kept
 * in the default SharedPreferences. Each dialog gets the activity's base context and is shown
 * through the activity's fragment manager.
 */
package com.albevik.gpscoordinatesplus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.albevik.gpscoordinatesplus.activity.MainActivity;
import com.albevik.gpscoordinatesplus.dialog.LimitDialog;
import com.albevik.gpscoordinatesplus.dialog.SaveDialogFragment;
import com.albevik.gpscoordinatesplus.database.GpsEntry;

import java.util.Locale;
import java.util.UUID;

public class GpsUtils {

    /**
     * Logs an analytics event that names the count, e.g. numItems 3 logs save_number_3. Counts up
     * to 10 open SaveDialogFragment for a new entry, with edit mode off and position -1. 11 or
     * more log save_limit_hit and show LimitDialog instead. Both dialogs use the tag save_dialog.
     */
    public static void showSaveDialog(final Activity activity,
                                      GpsEntry gpsEntry, final int numItems) {
        // Show the save entry dialog, or the limit dialog once the limit is reached
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        if (numItems < 11) {
            if (firebaseAnalytics != null) {
                firebaseAnalytics.logEvent(String.format(Locale.US, "%s%d", "save_number_", numItems), null);
            }
            SaveDialogFragment dialogFragment = new SaveDialogFragment();
            dialogFragment.setContext(activity.getBaseContext());
            dialogFragment.setEntry(gpsEntry);
            dialogFragment.setEditState(false, -1);
            dialogFragment.show(activity.getFragmentManager(), "save_dialog");
        } else {
            if (firebaseAnalytics != null) {
                firebaseAnalytics.logEvent("save_limit_hit", null);
            }
            LimitDialog limitDialogFragment = new LimitDialog();
            limitDialogFragment.setContext(activity.getBaseContext());
            limitDialogFragment.show(activity.getFragmentManager(), "save_dialog");
        }
    }

    public static void addLocation(GpsEntry gpsEntry, int pos) {
        // Inserts at pos and shifts later entries along; nothing here notifies an adapter of the
        // change.
        MainActivity.entries.add(pos, gpsEntry);
    }

    /**
     * Sets the title of a GPS entry in the array list.
     *
     * @param title     A String containing the title of the entry.
     * @param position  position of the entry in the array list.
     */
    public static void setLocationTitle(String title, int position) {
        // The title is changed on the stored object in place, so anything holding the same object
        // sees the new title.
        GpsEntry savedItem = MainActivity.entries.get(position);
        savedItem.setTitle(title);
    }

    public static boolean usesImperialUnits() {
        // Compares the default locale's country code with six fixed values and returns true only
        // on an exact match; any other value gives false.
        String currentCountry = Locale.getDefault().getCountry();
        boolean isImperial;
        switch (currentCountry) {
            case "US":
            case "LR":
            case "MM":
            case "104":
            case "430":
            case "840":
                isImperial = true;
                break;
            default:
                isImperial = false;
                break;
        }
        return isImperial;
    }

    public static boolean isClickAllowed(Context context) {
        // Only allow a click if more than 500 ms passed since the last allowed one
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean allowed = false;
        // Example: with the last allowed click stored at 1000 ms, a click at 1400 (400 ms later)
        // is refused and leaves the stored time alone, while one at 1501 is allowed and stored.
        // With nothing stored, the default 0 lets the first click through.
        if ((System.currentTimeMillis() - sharedPrefs.getLong("long_last_click",
                0L)) > 500) {
            allowed = true;

            sharedPrefs.edit().putLong("long_last_click", System.currentTimeMillis())
                    .apply();
        }
        return allowed;
    }

    public static String getNoAdsUuid(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A random UUID is created on the first call and stored, so later calls return the same
        // string until the preferences are cleared.
        String noAdsUuid = sharedPrefs.getString("no_ads_uuid", null);
        if (noAdsUuid == null) {
            noAdsUuid = UUID.randomUUID().toString();
            sharedPrefs.edit().putString("no_ads_uuid", noAdsUuid).apply();
        }
        return noAdsUuid;
    }

    public static void showEditDialog(final Activity activity, GpsEntry gpsEntry, final int position) {
        // Show the save dialog in edit mode
        SaveDialogFragment dialogFragment = new SaveDialogFragment();
        dialogFragment.setContext(activity.getBaseContext());
        dialogFragment.setEntry(gpsEntry);
        // Opens the dialog in edit mode at the given list position, with no save-limit check as in
        // showSaveDialog, under the tag edit_dialog.
        dialogFragment.setEditState(true, position);
        dialogFragment.show(activity.getFragmentManager(), "edit_dialog");
    }
}
