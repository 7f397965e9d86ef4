/*
 * Robolectric tests of saving, renaming and deleting locations on MainActivity's card list. Each
 * result is checked both on screen, through the adapter's card view holders, and in a
 * GpsDatabaseHelper opened on the same application. Every test drives its own Host: savePoint
 * seeds rows before start builds the activity, fix feeds a location, and card or list reach the
 * RecyclerView. Position 0 is the current-location card, and saved points follow from position 1.
 * Two tests clear the dialogs' static fields before rebuilding the activity, to mimic a process
 * that was killed and restored.
 */
package com.albevik.gpscoordinatesplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.albevik.gpscoordinatesplus.activity.MainActivity;
import com.albevik.gpscoordinatesplus.database.GpsDatabaseHelper;
import com.albevik.gpscoordinatesplus.database.GpsEntry;
import com.albevik.gpscoordinatesplus.dialog.LimitDialog;
import com.albevik.gpscoordinatesplus.dialog.SaveDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SavedPointsTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts with its own Host and
     * helper.
     */
    private final Host host = new Host(true);
    /**
     * Opened on host.app, the helper reads the store the activity writes, so row counts here
     * reflect what the dialogs saved.
     */
    private final GpsDatabaseHelper database = new GpsDatabaseHelper(host.app);

    /** Opens the save dialog from card 0, types the title unless null, then Save or Cancel. */
    private void save(String title, boolean accept) {
        host.card(0).saveButton.performClick();
        // Idling between the click and getLatestDialog lets the dialog this click opened be the
        // one that is looked up; the idle after the button does the same for the save and its
        // toast.
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A null title keeps whatever the dialog prefilled, which the cancel case relies on.
        if (title != null) {
            ((EditText) dialog.findViewById(R.id.save_title_edittext)).setText(title);
        }
        ((AlertDialog) dialog).getButton(accept ? DialogInterface.BUTTON_POSITIVE
                : DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
    }

    /**
     * Position 0 is the current-location card, so saved titles are read from position 1 up.
     */
    private String title(int position) {
        return host.card(position).titleText.getText().toString();
    }

    @Test
    public void saveOpensDialogWithDefaultTitleAndListsNewestFirst() {
        host.start();
        host.fix(-33.8688, 151.2093);
        host.card(0).saveButton.performClick();
        Host.idle();
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.save_title_edittext);
        // The default title starts with "Location " and is selected from 0 to its full length, so
        // typing replaces it whole; the dialog is then dismissed so the save helper can open a new
        // one.
        assertTrue(input.getText().toString().startsWith("Location "));
        assertEquals(0, input.getSelectionStart());
        assertEquals(input.length(), input.getSelectionEnd());
        ShadowDialog.getLatestDialog().dismiss();

        save("Home", true);
        assertTrue(ShadowToast.showedToast("Location saved"));
        save("Work", true);
        // Newest first: Work, saved last, sits at 1 above Home at 2, right below the
        // current-location card at 0.
        assertEquals("Work", title(1));
        assertEquals("Home", title(2));
        assertEquals(2, database.getAllPoints().size());
    }

    @Test
    public void emptyTitleOrCancelSavesNothing() {
        host.start();
        host.fix(1, 2);
        // An empty title with Save only shows a prompt, and Cancel saves nothing either;
        // getAllPoints gives null rather than an empty list when no rows exist, and the one
        // remaining card is the current location.
        save("", true);
        assertTrue(ShadowToast.showedToast("Please enter a name for the location"));
        save(null, false);
        assertTrue(ShadowToast.showedToast("Save cancelled"));
        assertNull(database.getAllPoints());
        assertEquals(1, host.list().getAdapter().getItemCount());
    }

    @Test
    public void elevenCardsOpenLimitDialogInstead() {
        // Ten seeded points plus the current-location card make eleven cards, so the save button
        // opens LimitDialog under the "save_dialog" tag instead of the naming dialog.
        for (int i = 0; i < 10; i++) {
            host.savePoint("P" + i, i);
        }
        MainActivity activity = host.start();
        host.fix(1, 2);
        host.card(0).saveButton.performClick();
        Host.idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("save_dialog") instanceof LimitDialog);
        LimitDialog.appContext = null; // a restored process starts with its statics unset
        // Recreating with the static cleared checks that the restored limit dialog still builds
        // its text, while the row count stays at the ten seeded points.
        host.controller.recreate();
        Host.idle();
        assertTrue(Host.texts(ShadowDialog.getLatestDialog()).contains("Save limit reached"));
        assertEquals(10, database.getAllPoints().size());
    }

    @Test
    public void savedPointsShowAgainAfterRestartAsSaved() {
        host.start();
        host.fix(-33.8688, 151.2093);
        save("Sydney", true);
        // The activity is torn down and a new one started, so the Sydney row can only come from
        // the database.
        host.controller.pause().stop().destroy();

        host.start();
        assertEquals("Sydney", title(1));
        GpsAdapter.CardViewHolder card = host.card(1);
        // Expected values trace as: latitude prints with seven decimals; 151.2093° gives 0.2093×60
        // = 12.558′, so 12′, and 0.558×60 = 33.48″, shown as 33.5″; 32.81 ft and 328.1 ft equal 10
        // m and 100 m times 3.28084, so distances show in feet here.
        assertEquals("-33.8688000", card.decLatText.getText().toString());
        assertEquals("151°12'33.5\"E", card.dmsLonText.getText().toString());
        assertEquals("Accuracy: 32.81 ft", card.accuracyText.getText().toString());
        assertEquals("328.1 ft", card.altitudeText.getText().toString());
        assertEquals("45.0°", card.bearingText.getText().toString());
    }

    @Test
    public void tappingSavedTitleRenamesIt() {
        host.savePoint("Old", 6);
        host.start();
        // Tapping a saved card's title opens a rename dialog that reuses the save dialog's
        // EditText id, prefilled with the current title.
        host.card(1).titleText.performClick();
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.save_title_edittext);
        assertEquals("Old", input.getText().toString());
        input.setText("New");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("New", title(1));
        // The rename changes the only row in place, so it is read at index 0.
        assertEquals("New", database.getAllPoints().get(0).getTitle());
    }

    @Test
    public void renameDialogStillRenamesAfterItsProcessIsRestored() {
        host.savePoint("Old", 6);
        host.start();
        host.card(1).titleText.performClick();
        Host.idle();
        Bundle state = new Bundle();
        // The bundle captures the open rename dialog's fragment. Clearing appContext and entry
        // afterwards mimics a fresh process, so the rebuilt activity must restore the dialog and
        // its target point from saved state alone.
        host.controller.saveInstanceState(state).pause().stop().destroy();
        SaveDialogFragment.appContext = null;
        SaveDialogFragment.entry = null;
        host.controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.save_title_edittext)).setText("New");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("New", title(1));
        // A single row afterwards shows the restored dialog renamed the point rather than
        // inserting a new one.
        assertEquals(1, database.getAllPoints().size());
    }

    @Test
    public void swipingSavedCardDeletesAfterConfirmOrKeepsOnCancel() {
        host.savePoint("Gone", 6);
        host.savePoint("Kept", 5);
        host.start();
        // Gone (seeded with 6) lists at 1 and Kept (5) at 2, so swiping 2 asks about Kept. The
        // confirm is an appcompat AlertDialog, unlike the framework one used for saving, and its
        // negative button keeps the card.
        host.swipe(2);
        android.support.v7.app.AlertDialog confirm =
                (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(confirm).contains("Delete Kept"));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals("Kept", title(2));

        host.swipe(1);
        confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(ShadowToast.showedToast("Deleting \"Gone\""));
        // After Gone is deleted, Kept moves up to 1 and the adapter holds two items: the
        // current-location card and Kept.
        assertEquals("Kept", title(1));
        assertEquals(2, host.list().getAdapter().getItemCount());
        assertEquals("Kept", database.getAllPoints().get(0).getTitle());
        assertEquals(1, database.getAllPoints().size());
    }

    @Test
    public void databaseRules() {
        // On an empty table getAllPoints gives null, and deleteById and updateTitle for a missing
        // id report 0 rows changed.
        assertNull(database.getAllPoints());
        assertEquals(0, database.deleteById(99));
        assertEquals(0, database.updateTitle(99, "x"));

        // The entry is built with three false flags before a true one; it reads back accuracy,
        // altitude and bearing as 0 with their has-methods false, while id, latitude, longitude
        // and time come back as given and the point still counts as valid.
        long id = database.insertPoint(new GpsEntry(1.5, -2.5, 7, 8, 0, 9, 10, "Flags off", false, false, false, true));
        List<GpsEntry> points = database.getAllPoints();
        GpsEntry point = points.get(0);
        assertEquals(id, point.getId());
        assertEquals(1.5, point.getLatitude(), 0);
        assertEquals(-2.5, point.getLongitude(), 0);
        assertEquals(10, point.getTime());
        assertEquals(0, point.getAccuracy(), 0);
        assertEquals(0, point.getAltitude(), 0);
        assertEquals(0, point.getBearing(), 0);
        assertFalse(point.hasAccuracy() || point.hasAltitude() || point.hasBearing());
        assertTrue(point.isValid());
    }
}
