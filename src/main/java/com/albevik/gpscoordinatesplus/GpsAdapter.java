/*
 * Fills RecyclerView cards from a list of GpsEntry objects, showing each fix as decimal and
 * degrees-minutes-seconds coordinates along with its time, accuracy, altitude and bearing.
 * onCreateViewHolder inflates one card layout and wraps it in CardViewHolder, and onBindViewHolder
 * hands that holder to bindCard. bindCard shows either a full card or, for an entry that is not
 * valid, a blank card with a progress bar. It also wires the buttons to share through a send
 * intent, open a geo map intent, or pass a copy of the entry to GpsUtils.showSaveDialog. The card
 * at adapter position 0 keeps its save button, while cards after it hide that button and open
 * GpsUtils.showEditDialog from the title.
 */
package com.albevik.gpscoordinatesplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.albevik.gpscoordinatesplus.database.GpsEntry;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GpsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is stored by reference, not copied, so getItemCount and bindCard always read its
     * current contents; whoever changes it must notify the adapter for the cards to follow.
     */
    private ArrayList<GpsEntry> locations;
    /**
     * The context supplies strings, preferences, date formats and starts the share intent, while
     * the activity is used for the map intent and the dialogs.
     */
    private Context context;
    private Activity activity;

    /**
     * Constructor that initiates adapter with the array list.
     */
    public GpsAdapter(ArrayList<GpsEntry> locations, Context context, Activity activity) {
        this.activity = activity;
        this.locations = locations;
        this.context = context;
    }

    /**
     * Rounds half up at the given number of decimals via BigDecimal. new BigDecimal(double) takes
     * the exact binary value, so 1.25 becomes 1.3, but 2.675, which is stored just below that
     * value, becomes 2.67. A negative decimalPoint throws IllegalArgumentException, and a NaN or
     * infinite value makes the BigDecimal constructor throw NumberFormatException.
     */
    public static double roundTo(double value, int decimalPoint) {
        if (decimalPoint < 0) {
            throw new IllegalArgumentException();
        }
        return new BigDecimal(value).setScale(decimalPoint, RoundingMode.HALF_UP)
                .doubleValue();
    }

    /**
     * Builds a geo URI that searches for the point, e.g. geo:0,0?q=48.8584,2.2945, and sends it as
     * ACTION_VIEW. A null activity does nothing. If no installed app resolves the intent, a long
     * toast shows the no_map_app text instead of starting it.
     */
    private void openMap(String latDec, String longDec, Activity activity) {
        String strUri = "geo:0,0?q=" + latDec + "," + longDec;
        Uri intentUri = Uri.parse(strUri);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
        if (activity != null) {
            // The intent is started from the base context rather than the activity itself, and
            // starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.getBaseContext().startActivity(mapIntent);
            } else {
                Toast.makeText(activity.getBaseContext(), activity.getString(R.string.no_map_app),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the pair as ACTION_SEND with the title as subject. The plain body is
     * "coordinate1,coordinate2", then a newline and the plain signature; both signature resources
     * are format strings that receive the app name.
     */
    private void shareCoordinates(String coordinate1, String coordinate2, String title) {
        Intent shareIntent = new Intent();
        String plainTextSignature = String.format(Locale.US, context.getString(R.string.share_signature_plain),
                context.getString(R.string.app_name));
        String htmlSignature = String.format(Locale.US, context.getString(R.string.share_signature_html),
                context.getString(R.string.app_name));
        String coordinatesContent = String.format(Locale.US, "%s,%s\n%s", coordinate1,
                coordinate2, plainTextSignature);
        String htmlCoordinatesComponent = String.format(Locale.US,
                "<html><body><p>%s,%s" + "</p><p>%s</p></body></html>", coordinate1,
                coordinate2, htmlSignature);

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, coordinatesContent);
        // EXTRA_HTML_TEXT exists only from API 16, so older devices get just the plain text; the
        // MIME type stays text/plain either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlCoordinatesComponent);
        }
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.setType("text/plain");
        // Needed because the intent is started from the adapter's context, which need not be an
        // activity.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(shareIntent);
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    /**
     * Method that sets the view for the card view and passes into the constructor of the card
     * view.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Every view type yields the same card layout, which is what lets onBindViewHolder cast
        // each holder to CardViewHolder.
        return createCard(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindCard((CardViewHolder) holder, position);
    }

    /**
     * Method that updates the card with the new text.
     */
    public void bindCard(final CardViewHolder holder, final int position) {
        // The entry is looked up with holder.getAdapterPosition(), not with the position argument.
        DebugLog.log("GpsAdapter", "Processing position " + String.valueOf(holder.getAdapterPosition()));
        final GpsEntry gpsObject = locations.get(holder.getAdapterPosition());
        // The unit choice comes from the preferences file named after the package, not the
        // default preferences GpsUtils uses. With no stored value, the device country decides.
        final boolean useImperial = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean("use_imperial_units", GpsUtils.usesImperialUnits());

        // A null entry skips all of the binding below.
        if (gpsObject != null) {
            // Check if a blank or valid GpsEntry is passed
            if (gpsObject.isValid()) {
                DebugLog.log("GpsAdapter", "GPS card at position " + String.valueOf(holder.getAdapterPosition()));

                // showCard undoes the hidden and unclickable state left by an earlier blank card
                // or by the position check at the end, so it must run before both.
                holder.showCard();

                // Splits the decimal degrees into degrees, minutes and seconds
                long degreesLat = (long) Math.abs(gpsObject.getLatitude());
                // Example: latitude 48.8584 gives 48 degrees, 0.8584*60 = 51.504 so 51 minutes,
                // and 0.504*60 = 30.24 seconds, shown as 48°51'30.2"N. The sign is dropped here
                // and comes back as the N or S letter.
                double minutesFullLat = (Math.abs(gpsObject.getLatitude()) - degreesLat) * 60;
                long minutesLat = (long) minutesFullLat;
                double secondsLat = (minutesFullLat - minutesLat) * 60;
                // Seconds that round to 60.0 carry into the minutes, and 60 minutes into the degrees.
                if (roundTo(secondsLat, 1) >= 60) {
                    // Example: 10.99999 gives 59 minutes and 59.964 seconds, which rounds to 60.0,
                    // so seconds become 0 and minutes 60, which the next check turns into
                    // 11°0'0.0"N.
                    secondsLat = 0;
                    minutesLat++;
                }
                if (minutesLat == 60) {
                    minutesLat = 0;
                    degreesLat++;
                }
                // A latitude of exactly zero shows N, while a longitude of exactly zero shows W,
                // because that test below uses > 0.
                final String latDirection = (gpsObject.getLatitude() < 0) ? "S" : "N";

                final String latDeg = String.valueOf(degreesLat);
                final String latMin = String.valueOf(minutesLat);
                final String latSec = String.format(Locale.US, "%.1f", roundTo(secondsLat, 1));

                // Same split and carry as for latitude, applied to the absolute longitude.
                long degreesLong = (long) Math.abs(gpsObject.getLongitude());
                double minutesFullLong = (Math.abs(gpsObject.getLongitude()) - degreesLong) * 60;
                long minutesLong = (long) minutesFullLong;
                double secondsLong = (minutesFullLong - minutesLong) * 60;
                if (roundTo(secondsLong, 1) >= 60) {
                    secondsLong = 0;
                    minutesLong++;
                }
                if (minutesLong == 60) {
                    minutesLong = 0;
                    degreesLong++;
                }
                final String longDirection = (gpsObject.getLongitude() > 0) ? "E" : "W";

                final String longDeg = String.valueOf(degreesLong);
                final String longMin = String.valueOf(minutesLong);
                final String longSec = String.format(Locale.US, "%.1f", roundTo(secondsLong, 1));

                // These DMS strings are both displayed and shared unchanged by the DMS share
                // button.
                final String latitudeDms = latDeg + "°" + latMin + "'" + latSec + "\"" + latDirection;
                final String longitudeDms = longDeg + "°" + longMin + "'" + longSec + "\"" + longDirection;

                holder.titleText.setText(gpsObject.getTitle());
                // Sets the view of the last updated text according to when it was locked on GPS
                String dateText = DateFormat.getLongDateFormat(context).format(new Date(gpsObject.getTime()));
                // Date and time follow the device's locale and 12/24-hour settings through
                // android.text.format.DateFormat.
                String timeText = DateFormat.getTimeFormat(context).format(new Date(gpsObject.getTime()));
                holder.lastUpdatedText.setText(String.format("%s %s", dateText, timeText));

                if (gpsObject.hasAccuracy()) {
                    // Checks if the accuracy is to be shown
                    if (useImperial) {
                        // Example: an accuracy of 5 m in imperial mode gives 5*3.28084 = 16.4042,
                        // shown as 16.40 followed by the feet string.
                        holder.accuracyText.setText(String.format(Locale.US, "%s %.2f %s", context.getString(R.string.accuracy_start),
                                roundTo(gpsObject.getAccuracy() * 3.28084, 2), context.getString(R.string.feet)));
                    } else {
                        holder.accuracyText.setText(String.format(Locale.US, "%s %.2f %s", context.getString(R.string.accuracy_start),
                                roundTo(gpsObject.getAccuracy(), 2), context.getString(R.string.meters)));
                    }
                } else {
                    // Otherwise a reused holder would keep the last entry's accuracy
                    holder.accuracyText.setText("");
                }
                // Sets the view for latitude and longitude in decimals
                holder.decLatText.setText(String.format(Locale.US, "%.7f", roundTo(gpsObject.getLatitude(), 7)));
                // Seven decimals are shown here, but the share and map actions below pass the
                // unrounded String.valueOf of each double.
                holder.decLonText.setText(String.format(Locale.US, "%.7f", roundTo(gpsObject.getLongitude(), 7)));
                // Sets the view for latitude and longitude displayed in degrees minutes and seconds
                holder.dmsLatText.setText(latitudeDms);
                holder.dmsLonText.setText(longitudeDms);

                if (gpsObject.hasAltitude()) {
                    // Sets the altitude text if an altitude is detected
                    if (useImperial) {
                        // Example: an altitude of 100 m becomes 328.084, shown as 328.1 followed
                        // by the feet string.
                        holder.altitudeText.setText(String.format(Locale.US, "%.1f %s", roundTo(gpsObject.getAltitude() * 3.28084, 1),
                                context.getString(R.string.feet)));
                    } else {
                        holder.altitudeText.setText(String.format(Locale.US, "%.1f %s", roundTo(gpsObject.getAltitude(), 1),
                                context.getString(R.string.meters)));
                    }
                } else {
                    // Otherwise the placeholder text is displayed
                    holder.altitudeText.setText(context.getString(R.string.altitude_nan));
                }

                if (gpsObject.hasBearing()) {
                    // Sets the bearing text if a direction is detected
                    holder.bearingText.setText(String.format("%s°", String.valueOf(gpsObject.getBearing())));
                } else {
                    // Otherwise the placeholder text is displayed
                    holder.bearingText.setText(context.getString(R.string.bearing_nan));
                }

                // Listeners are replaced on every bind so that a recycled holder acts on the entry
                // it now shows; each one captures this bind's final gpsObject.
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shares full-precision decimal values rather than the 7-decimal text
                        // shown on the card.
                        shareCoordinates(String.valueOf(gpsObject.getLatitude()), String.valueOf(gpsObject.getLongitude()),
                                gpsObject.getTitle());
                    }
                });
                holder.shareButtonDms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareCoordinates(latitudeDms, longitudeDms, gpsObject.getTitle());
                    }
                });

                holder.saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The default title is default_save_title followed by the medium date and
                        // the time of the fix.
                        String dateString = String.format("%s %s", DateFormat.getMediumDateFormat(context).format(new Date(gpsObject.getTime())),
                                DateFormat.getTimeFormat(context).format(new Date(gpsObject.getTime())));
                        String defaultTitle = String.format("%s %s", context.getString(R.string.default_save_title),
                                dateString);
                        // A copy is made so that setTitle does not rename the entry the card
                        // shows; every other field, including the has-flags and validity, is
                        // carried over.
                        GpsEntry newGpsObject = new GpsEntry(gpsObject.getLatitude(), gpsObject.getLongitude(),
                                gpsObject.getAccuracy(), gpsObject.getBearing(), gpsObject.getSpeed(), gpsObject.getAltitude(),
                                gpsObject.getTime(), gpsObject.getTitle(), gpsObject.hasAccuracy(), gpsObject.hasAltitude(),
                                gpsObject.hasBearing(), gpsObject.isValid());
                        newGpsObject.setTitle(defaultTitle);

                        // getItemCount counts every entry in the list, position 0 included, and
                        // GpsUtils compares it with its save limit.
                        GpsUtils.showSaveDialog(activity, newGpsObject, getItemCount());
                    }
                });

                holder.googleMapsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the map on the unrounded coordinates, via the activity given to
                        // the constructor.
                        openMap(String.valueOf(gpsObject.getLatitude()), String.valueOf(gpsObject.getLongitude()),
                                activity);
                    }
                });
            } else {
                // An invalid entry shows only its title and the progress bar, with the share, map
                // and save buttons hidden and unclickable.
                holder.showBlankCard();

                DebugLog.log("GpsAdapter", "Blank card at position " + String.valueOf(holder.getAdapterPosition()));

                holder.titleText.setText(gpsObject.getTitle());
            }

            // Allows for clicking of the card title text only if it is not the GPS card.
            if (holder.getAdapterPosition() > 0) {
                // For adapter positions above 0, the title opens the edit dialog and the save
                // button is hidden. showCard makes the button visible again on each bind, so this
                // step must run after it.
                holder.titleText.setClickable(true);
                holder.titleText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read when clicked, not when bound, so it stays correct
                        // after items move.
                        GpsUtils.showEditDialog(activity, gpsObject, holder.getAdapterPosition());
                    }
                });

                // Hides the save button
                holder.saveButton.setVisibility(View.INVISIBLE);
                holder.saveButton.setClickable(false);
            } else {
                // At position 0 the save button keeps whatever showCard or showBlankCard set.
                holder.titleText.setClickable(false);
            }
        }
    }

    /**
     * Method that creates the CardView and sets the text for the title.
     */
    public CardViewHolder createCard(ViewGroup parent, int viewType) {
        // Creates a new View
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView adds the card itself; the parent is still
        // passed so the card root's layout params apply.
        View cardView = inflater.inflate(R.layout.gps_card, parent, false);

        // Returns a CardViewHolder
        return new CardViewHolder(cardView);
    }

    /**
     * Looks up every card view once in the constructor so that each bind reuses the references;
     * showCard and showBlankCard switch the card between its full and blank states.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        // Declaring the views in the card view

        public TextView titleText;
        public TextView lastUpdatedText;
        public TextView accuracyText;
        public TextView dmsLatText;
        public TextView dmsLonText;
        public TextView decLatText;
        public TextView decLonText;
        public TextView altitudeText;
        public TextView bearingText;
        public TextView shareDecText;
        public TextView shareDmsText;
        public TableLayout coordinateTable;
        public ProgressBar progressBar;
        public Button googleMapsButton;
        public Button saveButton;
        public View cardView;
        public ImageButton shareButton;
        public ImageButton shareButtonDms;

        public boolean busy;

        public CardViewHolder(View cardView) {
            super(cardView);
            this.cardView = cardView;
            titleText = cardView.findViewById(R.id.gps_card_title);
            lastUpdatedText = cardView.findViewById(R.id.gps_last_updated_textview);
            accuracyText = cardView.findViewById(R.id.gps_accuracy_text);
            dmsLatText = cardView.findViewById(R.id.dms_lat_text);
            dmsLonText = cardView.findViewById(R.id.dms_lon_text);
            decLatText = cardView.findViewById(R.id.dec_lat_text);
            decLonText = cardView.findViewById(R.id.dec_lon_text);
            altitudeText = cardView.findViewById(R.id.altitude_text);
            bearingText = cardView.findViewById(R.id.bearing_text);
            coordinateTable = cardView.findViewById(R.id.gps_coordinate_table);
            progressBar = cardView.findViewById(R.id.gps_progress_bar);
            googleMapsButton = cardView.findViewById(R.id.google_maps_button);
            saveButton = cardView.findViewById(R.id.save_button);
            shareButton = cardView.findViewById(R.id.gps_share_button);
            shareButtonDms = cardView.findViewById(R.id.gps_share_button_dms);
            shareDecText = cardView.findViewById(R.id.gps_share_dec_text);
            shareDmsText = cardView.findViewById(R.id.gps_share_dms_text);

            busy = false;
        }

        // Shows the GPS card
        public void showCard() {
            titleText.setVisibility(View.VISIBLE);
            lastUpdatedText.setVisibility(View.VISIBLE);
            accuracyText.setVisibility(View.VISIBLE);
            decLatText.setVisibility(View.VISIBLE);
            decLonText.setVisibility(View.VISIBLE);
            dmsLatText.setVisibility(View.VISIBLE);
            dmsLonText.setVisibility(View.VISIBLE);
            altitudeText.setVisibility(View.VISIBLE);
            bearingText.setVisibility(View.VISIBLE);
            googleMapsButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            shareButtonDms.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            shareDecText.setVisibility(View.VISIBLE);
            shareDmsText.setVisibility(View.VISIBLE);

            // Progress bar and coordinate table take the opposite states from those set in
            // showBlankCard.
            progressBar.setVisibility(View.INVISIBLE);
            coordinateTable.setVisibility(View.VISIBLE);

            // Clickability is restored here because showBlankCard and bindCard's position check
            // turn it off.
            googleMapsButton.setClickable(true);
            saveButton.setClickable(true);
            shareButton.setClickable(true);
            shareButtonDms.setClickable(true);
        }

        // Shows a blank card
        public void showBlankCard() {
            titleText.setVisibility(View.VISIBLE);
            lastUpdatedText.setVisibility(View.INVISIBLE);
            accuracyText.setVisibility(View.INVISIBLE);
            decLatText.setVisibility(View.INVISIBLE);
            decLonText.setVisibility(View.INVISIBLE);
            dmsLatText.setVisibility(View.INVISIBLE);
            dmsLonText.setVisibility(View.INVISIBLE);
            altitudeText.setVisibility(View.INVISIBLE);
            bearingText.setVisibility(View.INVISIBLE);
            googleMapsButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
            shareButtonDms.setVisibility(View.INVISIBLE);
            shareButton.setVisibility(View.INVISIBLE);
            shareDecText.setVisibility(View.INVISIBLE);
            shareDmsText.setVisibility(View.INVISIBLE);

            // The progress bar takes the place of the coordinates while the entry is not valid.
            progressBar.setVisibility(View.VISIBLE);
            coordinateTable.setVisibility(View.INVISIBLE);

            googleMapsButton.setClickable(false);
            saveButton.setClickable(false);
            shareButton.setClickable(false);
            shareButtonDms.setClickable(false);
        }
    }
}
