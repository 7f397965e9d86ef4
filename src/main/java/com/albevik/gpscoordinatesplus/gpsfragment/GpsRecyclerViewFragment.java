/*
 * Shows a list whose row 0 is the device's current location and whose later rows are saved points
 * read from GpsDatabaseHelper, held in the shared MainActivity.entries list that GpsAdapter draws.
 * requestGpsLocation registers a GPS listener and schedules two delayed runnables, a 15 s "still
 * acquiring" toast and a 30 s tip dialog. The first fix cancels both timers, replaces row 0 and
 * unregisters the listener. Pull-to-refresh and swiping row 0 reload the list and request again,
 * while swiping any other row asks to confirm its deletion. onPause and onResume pair up to
 * unregister and re-register the preference listener, and to stop and restart an unfinished
 * location request.
 */
package com.albevik.gpscoordinatesplus.gpsfragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.albevik.gpscoordinatesplus.R;
import com.albevik.gpscoordinatesplus.activity.MainActivity;
import com.albevik.gpscoordinatesplus.DebugLog;
import com.albevik.gpscoordinatesplus.GpsAdapter;
import com.albevik.gpscoordinatesplus.database.GpsDatabaseHelper;
import com.albevik.gpscoordinatesplus.database.GpsEntry;

import java.util.ArrayList;
import java.util.List;

public class GpsRecyclerViewFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Built in onCreateView over MainActivity.entries; every change to that list is followed by
     * notifyDataSetChanged on this adapter.
     */
    private RecyclerView.Adapter adapter;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Set true only by updateCurrentLocation; onCreateView reads it so a view recreated after a
     * fix does not start another request.
     */
    private boolean locationReceived;
    /**
     * True from a successful requestLocationUpdates until the first fix; onResume uses it to
     * restart a request that onPause cut off.
     */
    private boolean acquiringLocation;
    /**
     * Together with gpsDialogShown, limits each kind of enable-location prompt to one showing per
     * fragment instance.
     */
    private boolean locationDialogShown;
    private boolean gpsDialogShown;
    /**
     * Static, but reassigned with a fresh helper on every onCreateView.
     */
    private static GpsDatabaseHelper database;
    /**
     * Last result of getAllPoints; it may be null, so both readers check before copying.
     */
    private ArrayList<GpsEntry> savedLocations;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The two handlers stay null until the first requestGpsLocation creates them, which is why
     * onPause checks them for null.
     */
    private Handler stillAcquiringHandler;
    private Handler gpsTimeoutHandler;
    /**
     * Created once in onCreate so every post and removeCallbacks call refers to the same
     * instances.
     */
    private Runnable stillAcquiringRunnable;
    private Runnable gpsTimeoutRunnable;
    private View rootView;
    private View tutorialBackground;
    private TextView deleteTutorialText;
    private TextView deleteTutorialDismissText;
    private ImageView deleteTutorialImage;
    private TextView refreshTutorialText;
    private TextView refreshTutorialDismissText;
    private ImageView refreshTutorialImage;
    private TextView editNameTutorialText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses getActivity(), so the fragment must already be attached when onCreate runs.
        initLocationManager();
        createLocationListener();
        locationReceived = false;
        acquiringLocation = false;
        locationDialogShown = false;
        gpsDialogShown = false;
        // The runnables must exist before any request, since requestGpsLocation posts them and the
        // listener cancels them.
        createTimeoutRunnables();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.log(getClass().getSimpleName(), "onCreateView called");

        // A new helper is made for each view; the static field is then used by onRefresh and
        // deleteLocation.
        database = new GpsDatabaseHelper(getActivity().getBaseContext());
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        bindTutorialViews();
        // Must follow bindTutorialViews because hideTutorial works on the fields that method
        // fills; the overlay starts hidden.
        hideTutorial();
        RecyclerView gpsRecyclerView = (RecyclerView) rootView.findViewById(R.id.gps_recycler_view);
        gpsRecyclerView.setHasFixedSize(true);
        // Swipes on any row go to the callbacks built by createSwipeToDeleteHelper.
        createSwipeToDeleteHelper().attachToRecyclerView(gpsRecyclerView);
        RecyclerView.LayoutManager recyclerLayoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        gpsRecyclerView.setLayoutManager(recyclerLayoutManager);
        // The list is rebuilt from scratch; row 0 is a placeholder for the current location with
        // zero coordinates and the current time, and saved points follow from index 1.
        MainActivity.entries = new ArrayList<GpsEntry>();
        savedLocations = database.getAllPoints();
        MainActivity.entries.add(new GpsEntry(0.0, 0.0, 0, 0, 0, 0, System.currentTimeMillis(), getResources().getString(R.string.current_location_title), true, true, true, false));

        if(savedLocations != null) {
            for(int i = 0; i < savedLocations.size(); i++) {
                MainActivity.entries.add(savedLocations.get(i));
            }
        }

        // A size above 1 means at least one saved point exists. The delete tutorial appears once,
        // because the key is written before the overlay shows and only its presence is tested.
        if(MainActivity.entries.size() > 1) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);

            if(!sharedPreferences.contains("delete_tutorial_shown")) {
                sharedPreferences.edit().putBoolean("delete_tutorial_shown", true).apply();
                showDeleteTutorial();
            }
        }

        adapter = new GpsAdapter(MainActivity.entries, getActivity().getBaseContext(), getActivity());
        gpsRecyclerView.setAdapter(adapter);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        // checkLocationAvailable may also open an enable-location dialog as a side effect; the
        // request is skipped once a fix has already been received.
        if (checkLocationAvailable() && !locationReceived) {
            requestGpsLocation();
        }

        return rootView;
    }

    @Override
    public void onPause() {
        // Unregistered on pause and registered again in onResume, so preference changes are only
        // handled while the fragment is resumed.
        getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();

        // removeUpdates runs only when permission is held; a SecurityException is caught and
        // printed rather than thrown.
        if (checkLocationAvailable()) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        // Cancels pending timers so no toast or tip dialog fires while the fragment is paused.
        if(gpsTimeoutHandler != null) {
            gpsTimeoutHandler.removeCallbacks(gpsTimeoutRunnable);
        }

        if(stillAcquiringHandler != null) {
            stillAcquiringHandler.removeCallbacks(stillAcquiringRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);

        // Resumes only a request that had started and not yet produced a fix; with no request
        // pending, nothing is requested on resume.
        if (acquiringLocation && checkLocationAvailable()) {
            requestGpsLocation();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts only when refresh_indicator is written as true; its own reset to false below
        // never reaches here because the listener is unregistered first.
        if (key.equalsIgnoreCase("refresh_indicator") && sharedPreferences.getBoolean(key, false)) {
            // Stop listening while resetting the flags so these writes don't call back in here
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("refresh_indicator", false).apply();

            // With show_tutorial set, the flag is cleared and the full overlay is shown in place
            // of the plain redraw.
            if(sharedPreferences.getBoolean("show_tutorial", false)) {
                editor.putBoolean("show_tutorial", false).apply();
                showAllTutorials();
            } else {
                // Redraws from MainActivity.entries as it stands now, without reading the database
                // again.
                adapter.notifyDataSetChanged();
                if(MainActivity.entries.size() > 1) {
                    SharedPreferences tipPreferences = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);

                    if(!tipPreferences.contains("delete_tutorial_shown")) {
                        tipPreferences.edit().putBoolean("delete_tutorial_shown", true).apply();
                        showDeleteTutorial();
                    }
                }
            }

            // Re-registering last means the writes above were not seen by this listener.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }


    @Override
    public void onRefresh() {
        // Without the fine-location permission a refresh only stops the spinner. Otherwise the
        // spinner is stopped in updateCurrentLocation.
        if(ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Clears and rebuilds the list, so rows are back in database order and any row swiped
            // off-screen reappears.
            MainActivity.entries.clear();
            MainActivity.entries.add(new GpsEntry(0.0, 0.0, 0, 0, 0, 0, System.currentTimeMillis(), getResources().getString(R.string.current_location_title), true, true, true, false));
            savedLocations = database.getAllPoints();

            if(savedLocations != null) {
                for(int i = 0; i < savedLocations.size(); i++) {
                    MainActivity.entries.add(savedLocations.get(i));
                }
            }

            adapter.notifyDataSetChanged();

            // Same one-time delete tutorial check as in onCreateView, for points added since then.
            if(MainActivity.entries.size() > 1) {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);

                if(!sharedPreferences.contains("delete_tutorial_shown")) {
                    sharedPreferences.edit().putBoolean("delete_tutorial_shown", true).apply();
                    showDeleteTutorial();
                }
            }

            // The spinner stays visible until a fix reaches updateCurrentLocation.
            if (checkLocationAvailable()) {
                requestGpsLocation();
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void updateCurrentLocation(Location newLocation) {
        // Copies latitude, longitude, accuracy, bearing, speed, altitude and fix time from the
        // Location, plus its has-accuracy, has-altitude and has-bearing flags, and passes true as
        // the last argument where the placeholder rows pass false.
        GpsEntry newCurrentLocation = new GpsEntry(newLocation.getLatitude(), newLocation.getLongitude(),
                newLocation.getAccuracy(), newLocation.getBearing(), newLocation.getSpeed(),
                newLocation.getAltitude(), newLocation.getTime(), getString(R.string.current_location_title),
                newLocation.hasAccuracy(), newLocation.hasAltitude(), newLocation.hasBearing(), true);

        if(MainActivity.entries == null) {
            MainActivity.entries = new ArrayList<GpsEntry>();
        }

        // Replaces only row 0, so saved points at index 1 and up are not touched.
        MainActivity.entries.set(0, newCurrentLocation);
        adapter.notifyDataSetChanged();
        // Ends the pull-to-refresh spinner that onRefresh left running.
        swipeRefreshLayout.setRefreshing(false);
        locationReceived = true;
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);

        // The refresh tutorial is shown once, after the first fix ever received, tracked by the
        // presence of its key.
        if(!sharedPreferences.contains("refresh_tutorial_shown")) {
            sharedPreferences.edit().putBoolean("refresh_tutorial_shown", true).apply();
            showRefreshTutorial();
        }
    }

    private void deleteLocation(final RecyclerView.ViewHolder viewHolder) {
        // The position comes from viewHolder.getAdapterPosition() on each use, so the toast,
        // database delete and list removal all address the row at the time of confirmation.
        Toast.makeText(getActivity().getBaseContext(),
                getActivity().getString(R.string.deleting) + " \"" + MainActivity.entries.get(viewHolder.getAdapterPosition()).getTitle() + "\"", Toast.LENGTH_SHORT).show();
        // The database row is removed by the entry's id before the entry leaves the list, because
        // the id is read from that list entry.
        database.deleteById(MainActivity.entries.get(viewHolder.getAdapterPosition()).getId());
        MainActivity.entries.remove(viewHolder.getAdapterPosition());
        DebugLog.log(getClass().getSimpleName(), "Deleted position " + viewHolder.getAdapterPosition());
        adapter.notifyDataSetChanged();
    }

    /**
     * The flag selects the prompt: true asks to turn on GPS, false asks to turn on location
     * services in general.
     */
    private void showEnableLocationDialog (boolean showingGpsDialog) {
        Context dialogContext = null;
        Activity fragmentActivity = getActivity();
        String title = "";
        String body = "";

        if(fragmentActivity != null) {
            try {
                // Dialogs use the support action bar's themed context; with no action bar the
                // NullPointerException is caught and the context stays null.
                dialogContext = ((AppCompatActivity) fragmentActivity).getSupportActionBar().getThemedContext();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        // Returns without a dialog if this kind of prompt was already shown, or if no themed
        // context could be obtained.
        if((showingGpsDialog && gpsDialogShown) || (!showingGpsDialog && locationDialogShown) || dialogContext == null) {
            return;
        }

        if(showingGpsDialog) {
            title = fragmentActivity.getString(R.string.dialog_enable_gps_title);
            body = fragmentActivity.getString(R.string.dialog_enable_gps_body);
        } else {
            title = fragmentActivity.getString(R.string.dialog_enable_location_title);
            body = fragmentActivity.getString(R.string.dialog_enable_location_body);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(dialogContext);
        dialogBuilder.setTitle(title).setMessage(body);
        dialogBuilder.setPositiveButton(R.string.dialog_enable_location_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Opens the system location settings screen so the user can enable the provider.
                Intent openSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(openSettings);
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(R.string.dialog_enable_location_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog enableLocationDialog = dialogBuilder.create();
        enableLocationDialog.show();

        // The shown flag is set only after the dialog is displayed, so an early return leaves a
        // later attempt possible.
        if(showingGpsDialog) {
            gpsDialogShown = true;
        } else {
            locationDialogShown = true;
        }
    }

    /**
     * True when either the GPS or the network provider is enabled.
     */
    private boolean isAnyProviderEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void confirmDelete(final RecyclerView.ViewHolder viewHolder) {
        Context dialogContext = null;
        Activity fragmentActivity = getActivity();

        if(fragmentActivity != null) {
            try {
                dialogContext = ((AppCompatActivity) fragmentActivity).getSupportActionBar().getThemedContext();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        if(dialogContext == null) {
            return;
        }

        // The title names the entry at the swiped row, so the user sees which point would be
        // deleted.
        String title = fragmentActivity.getString(R.string.dialog_delete_title) + " " + MainActivity.entries.get(viewHolder.getAdapterPosition()).getTitle();
        String body = fragmentActivity.getString(R.string.dialog_delete_body);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(dialogContext);
        dialogBuilder.setTitle(title).setMessage(body);
        // Only the positive button deletes; the negative button cancels, which runs the cancel
        // listener below.
        dialogBuilder.setPositiveButton(R.string.dialog_delete_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteLocation(viewHolder);
            }
        });
        dialogBuilder.setNegativeButton(R.string.dialog_delete_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cancelling, by the button, back or a tap outside, reloads the list, which brings
                // back the row left swiped off-screen.
                onRefresh();
            }
        });
        AlertDialog confirmDeleteDialog = dialogBuilder.create();
        confirmDeleteDialog.show();
    }

    // True whenever the location permission is granted; disabled providers only trigger a prompt
    private boolean checkLocationAvailable() {
        boolean locationAvailable = false;

        if(getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationAvailable = true;

            // Example: permission granted, GPS off and network on gives isAnyProviderEnabled true
            // and isGpsProviderAvailable false, so the GPS prompt appears and the method still
            // returns true.
            if (!isAnyProviderEnabled(getActivity().getBaseContext())) {
                showEnableLocationDialog(false);
            } else {
                if(!isGpsProviderAvailable(getActivity().getBaseContext())) {
                    showEnableLocationDialog(true);
                }
            }
        }

        return locationAvailable;
    }

    /**
     * True only when GPS_PROVIDER appears in the provider list and is also enabled.
     */
    private boolean isGpsProviderAvailable(Context context) {
        boolean providerAvailable = false;
        boolean gpsProviderExists = false;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The provider list comes from the locationManager field, while the enabled check below
        // uses the manager fetched from the given context.
        List<String> providers = locationManager.getAllProviders();

        if (providers != null) {
            for (int i = 0; i < providers.size(); i++) {
                String provider = providers.get(i);
                DebugLog.log("GpsRecyclerviewFragment", "Found provider " + provider);

                if (provider.equals(LocationManager.GPS_PROVIDER)) {
                    gpsProviderExists = true;
                }
            }
        }

        if (gpsProviderExists && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providerAvailable = true;
        }

        return providerAvailable;
    }

    private ItemTouchHelper createSwipeToDeleteHelper() {
        // Create input handler for interacting with the recycler view items for deletion
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
            new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    // Returning false means no move is ever accepted.
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                    // Rows above 0 are saved points and go to the delete dialog; swiping row 0
                    // only reloads the list and asks for a new fix.
                    if(viewHolder.getAdapterPosition() > 0) {
                        confirmDelete(viewHolder);
                    } else {
                        onRefresh();
                    }
                }
            }
        );

        return itemTouchHelper;
    }

    private void initLocationManager() {
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    private void createLocationListener() {
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                // The listener is one-shot: it clears the pending state and both timers, updates
                // row 0, then unregisters itself.
                acquiringLocation = false;
                stillAcquiringHandler.removeCallbacks(stillAcquiringRunnable);
                gpsTimeoutHandler.removeCallbacks(gpsTimeoutRunnable);
                DebugLog.log("onLocationChanged", "Got a new location with accuracy = " + location.getAccuracy());
                updateCurrentLocation(location);

                try {
                    locationManager.removeUpdates(locationListener);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Empty
            }

            @Override
            public void onProviderEnabled(String provider) {
                // Enabling any provider restarts a request if permission is held.
                if(checkLocationAvailable()) {
                    requestGpsLocation();
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Turning GPS off cancels both timers so the toast and tip do not fire; the
                // availability check that follows may show a prompt.
                if (provider.equals(LocationManager.GPS_PROVIDER)) {
                    stillAcquiringHandler.removeCallbacks(stillAcquiringRunnable);
                    gpsTimeoutHandler.removeCallbacks(gpsTimeoutRunnable);
                }
                checkLocationAvailable();
            }
        };
    }

    /**
     * Called by gpsTimeoutRunnable when no fix has arrived within 30 s of the request.
     */
    private void showGpsTip() {
        Context dialogContext = null;
        Activity fragmentActivity = getActivity();

        if(fragmentActivity != null) {
            try {
                dialogContext = ((AppCompatActivity) fragmentActivity).getSupportActionBar().getThemedContext();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        if(dialogContext == null) {
            return;
        }

        String title = fragmentActivity.getString(R.string.dialog_gps_tip_title);
        String body = fragmentActivity.getString(R.string.dialog_gps_tip_body);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(dialogContext);
        dialogBuilder.setTitle(title).setMessage(body);
        dialogBuilder.setPositiveButton(R.string.dialog_gps_tip_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog gpsTipDialog = dialogBuilder.create();
        gpsTipDialog.show();
    }

    private void requestGpsLocation() {
        // The centred toast tells the user a request has started.
        Toast requestToast = Toast.makeText(getActivity().getBaseContext(), getActivity().getString(R.string.toast_acquiring_gps_location), Toast.LENGTH_SHORT);
        requestToast.setGravity(Gravity.CENTER, 0, 0);
        requestToast.show();

        if(stillAcquiringHandler == null) {
            stillAcquiringHandler = new Handler();
        }

        // Removing before posting resets the timer, so a repeated request restarts the 15 s
        // countdown rather than adding a second toast.
        stillAcquiringHandler.removeCallbacks(stillAcquiringRunnable);
        stillAcquiringHandler.postDelayed(stillAcquiringRunnable, 15000);

        if(gpsTimeoutHandler == null) {
            gpsTimeoutHandler = new Handler();
        }

        gpsTimeoutHandler.removeCallbacks(gpsTimeoutRunnable);
        // At 30 s with no fix, gpsTimeoutRunnable shows the GPS tip dialog.
        gpsTimeoutHandler.postDelayed(gpsTimeoutRunnable, 30000);

        try {
            // Drops any earlier registration so the listener is not registered twice.
            locationManager.removeUpdates(locationListener);
            // Asks the GPS provider for updates with a minimum time of 400 ms and a minimum
            // distance of 1 m; the listener stops them after the first fix.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 400, 1, locationListener);
            // Set only when registration did not throw, so onResume will not retry a request that
            // failed on permission.
            acquiringLocation = true;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void createTimeoutRunnables() {
        stillAcquiringRunnable = new Runnable() {
            public void run() {
                // The handler can fire after detachment, so a null activity skips the toast.
                Activity runActivity = getActivity();

                if(runActivity != null) {
                    // Posts the work to the UI thread, since toasts and dialogs must be shown from
                    // it.
                    runActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast requestToast = Toast.makeText(getActivity().getBaseContext(), getActivity().getString(R.string.toast_still_acquiring_gps_location), Toast.LENGTH_LONG);
                            requestToast.setGravity(Gravity.CENTER, 0, 0);
                            requestToast.show();
                        }
                    });
                }
            }
        };

        gpsTimeoutRunnable = new Runnable() {
            public void run() {
                Activity runActivity = getActivity();

                if(runActivity != null) {
                    runActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            showGpsTip();
                        }
                    });
                }
            }
        };
    }

    private void bindTutorialViews() {
        tutorialBackground = rootView.findViewById(R.id.view_tutorial_bg);
        deleteTutorialText = (TextView) rootView.findViewById(R.id.text_view_tutorial_delete);
        deleteTutorialDismissText = (TextView) rootView.findViewById(R.id.text_view_tutorial_dismiss_delete);
        deleteTutorialImage = (ImageView) rootView.findViewById(R.id.image_view_tutorial_delete);
        refreshTutorialText = (TextView) rootView.findViewById(R.id.text_view_tutorial_refresh);
        refreshTutorialDismissText = (TextView) rootView.findViewById(R.id.text_view_tutorial_dismiss_refresh);
        refreshTutorialImage = (ImageView) rootView.findViewById(R.id.image_view_tutorial_refresh);
        editNameTutorialText = (TextView) rootView.findViewById(R.id.text_view_tutorial_editname);

        // A tap anywhere on the background hides every tutorial element at once.
        tutorialBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTutorial();
            }
        });
    }

    private void hideTutorial() {
        // The background is made non-clickable while hidden, and each show method turns that back
        // on.
        tutorialBackground.setClickable(false);
        tutorialBackground.setVisibility(View.GONE);
        deleteTutorialText.setVisibility(View.GONE);
        deleteTutorialDismissText.setVisibility(View.GONE);
        deleteTutorialImage.setVisibility(View.GONE);
        refreshTutorialText.setVisibility(View.GONE);
        refreshTutorialDismissText.setVisibility(View.GONE);
        refreshTutorialImage.setVisibility(View.GONE);
        editNameTutorialText.setVisibility(View.GONE);
    }

    private void showRefreshTutorial() {
        // Shows only the refresh hint set over the background.
        tutorialBackground.setClickable(true);
        tutorialBackground.setVisibility(View.VISIBLE);
        refreshTutorialText.setVisibility(View.VISIBLE);
        refreshTutorialDismissText.setVisibility(View.VISIBLE);
        refreshTutorialImage.setVisibility(View.VISIBLE);
    }

    /**
     * The delete tutorial also shows the edit-name hint.
     */
    private void showDeleteTutorial() {
        tutorialBackground.setClickable(true);
        tutorialBackground.setVisibility(View.VISIBLE);
        deleteTutorialText.setVisibility(View.VISIBLE);
        deleteTutorialDismissText.setVisibility(View.VISIBLE);
        deleteTutorialImage.setVisibility(View.VISIBLE);
        editNameTutorialText.setVisibility(View.VISIBLE);
    }

    /**
     * Shows both the refresh and delete sets and the edit-name hint, as requested through the
     * show_tutorial preference.
     */
    private void showAllTutorials() {
        tutorialBackground.setClickable(true);
        tutorialBackground.setVisibility(View.VISIBLE);
        refreshTutorialText.setVisibility(View.VISIBLE);
        refreshTutorialDismissText.setVisibility(View.VISIBLE);
        refreshTutorialImage.setVisibility(View.VISIBLE);
        deleteTutorialText.setVisibility(View.VISIBLE);
        deleteTutorialDismissText.setVisibility(View.VISIBLE);
        deleteTutorialImage.setVisibility(View.VISIBLE);
        editNameTutorialText.setVisibility(View.VISIBLE);
    }
}
