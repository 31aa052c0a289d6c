/*
 * Tests Main's saved-place features: going to typed coordinates, adding, listing, sharing,
 * deleting, reordering, exporting and importing favourites, and browsing the history. Rows go
 * straight into the favorites and history tables through a LocationDatabase opened on Main's
 * context. They are read back in _id order, so order assertions show how the app renumbers ids.
 * The helpers press dialog buttons and list items and then idle the main looper, so that posted
 * work has run before anything is asserted. Each test gets a fresh Main with external storage
 * mounted, which export and import need.
 */
package com.garvibex.fakegps.app;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garvibex.fakegps.app.ui.Main;
import com.garvibex.fakegps.free.R;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import unnamed.LocationDatabase;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingLocationManager.class)
public class SavedLocationsTest {
    private Main main;
    /**
     * Opened on Main's context, so rows inserted here are the ones Main's dialogs list.
     */
    private LocationDatabase db;

    @Before
    public void open() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = TestSupport.startMain(new Intent()).get();
        db = new LocationDatabase(main);
    }

    private void drawer(int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Idling lets the dialog that the item opens be shown before the test looks for it.
        idle();
    }

    private static void idle() {
        // Runs only the tasks already due; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null for a dialog without a text field, which the favourites-limit test relies on.
     */
    private static EditText edit(AlertDialog d) {
        return (EditText) d.findViewById(android.R.id.edit);
    }

    /**
     * Always acts on the latest alert dialog, so it must directly follow the step that opened the
     * input dialog.
     */
    private AlertDialog submit(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        edit(d).setText(text);
        click(d);
        return d;
    }

    private void add(String table, String name, double lat, double lng, int zoom) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("lat", lat);
        v.put("long", lng);
        v.put("zoom", zoom);
        db.getWritableDatabase().insert(table, null, v);
    }

    private List<String> rows(String table) {
        List<String> r = new ArrayList<>();
        // SQLite's || turns the columns into text: a real 1 prints as "1.0", 48.8566 prints
        // unchanged, and the integer zoom prints without decimals, so A at 1, 1, 1 reads "A 1.0
        // 1.0 1".
        try (Cursor c = db.getReadableDatabase().rawQuery("select name||' '||lat||' '||long||' '||zoom from " + table + " order by _id", null)) {
            while (c.moveToNext()) r.add(c.getString(0));
        }
        return r;
    }

    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private DragSortListView list(Dialog d) {
        return (DragSortListView) d.findViewById(R.id.saved_locations_list);
    }

    private String name(DragSortListView l, int pos) {
        // Builds a fresh row view from the adapter rather than reading an on-screen child, so it
        // also works for rows not laid out.
        return ((TextView) l.getInputAdapter().getView(pos, null, l).findViewById(R.id.item_name)).getText().toString();
    }

    private static void click(AlertDialog d) {
        d.getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    private void context(DragSortListView l, int row, int item) {
        // Main shows a row's context menu as an alert list; the tests use entry 0 to share and
        // entry 2 to delete.
        l.showContextMenuForChild(l.getChildAt(row));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private void menu(Dialog d, int item) {
        // The list dialog's overflow button; its entries used here are 0 for edit mode, 1 for
        // export and 2 for import.
        d.findViewById(R.id.dialog_menu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    @Test // job 7: typed coordinates, letters filtered out, centre the map
    public void goesToTypedCoordinates() {
        drawer(R.id.menu_goto_location);
        AlertDialog d = submit("48.8566, 2.3522xyz");
        // The letters are stripped from the field itself, not just ignored while parsing.
        assertEquals("48.8566, 2.3522", edit(d).getText().toString());
        double[] map = TestSupport.mapView(main);
        assertEquals(48.8566, map[0], 1e-4);
        assertEquals(2.3522, map[1], 1e-4);
        assertFalse(d.isShowing());
    }

    @Test // input with no coordinates left shows the error, keeps the dialog open and the map still
    public void badCoordinatesShowTheErrorAndKeepTheDialog() {
        drawer(R.id.menu_goto_location);
        AlertDialog d = submit("abc");
        assertEquals("", edit(d).getText().toString());
        assertEquals(main.getString(R.string.err_goto_location), message());
        assertTrue(d.isShowing());
        // The map has not moved from the default centre.
        assertEquals(-3.144, TestSupport.mapView(main)[0], 1e-4);
    }

    @Test // job 8: the named favourite gets the map centre and zoom
    public void addsFavouriteAtMapCentre() {
        drawer(R.id.menu_add_favorite);
        submit("Home");
        // Nothing moved the camera, so the favourite holds the default centre and zoom.
        assertEquals(List.of("Home -3.144 -60.02 3"), rows("favorites"));
    }

    @Test // the count is asked at every request: five still open the name dialog, six give the limit message
    public void sixFavouritesIsTheLimit() {
        // The table is counted at every request: with five rows the name dialog still opens, and
        // the sixth row below brings the limit message, formatted with 6.
        for (int i = 0; i < 5; i++) add("favorites", "F" + i, i, i, 5);
        drawer(R.id.menu_add_favorite);
        assertNotNull(edit(ShadowAlertDialog.getLatestAlertDialog()));
        add("favorites", "F5", 5, 5, 5);
        drawer(R.id.menu_add_favorite);
        assertEquals(main.getString(R.string.err_favorites_limit, 6), message());
        assertNull(edit(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test // job 9: rows listed, a tap centres the map with the row's zoom and closes the list
    public void tappingAFavouriteGoesThere() {
        add("favorites", "A", 10, 20, 5);
        add("favorites", "B", 48.8566, 2.3522, 12);
        drawer(R.id.menu_favorite);
        Dialog d = ShadowDialog.getLatestDialog();
        DragSortListView l = list(d);
        assertEquals(2, l.getInputAdapter().getCount());
        assertEquals("B", name(l, 1));
        // Position 1 is B, because rows are listed in _id order.
        l.performItemClick(l.getChildAt(1), 1, l.getItemIdAtPosition(1));
        assertArrayEquals(new double[] {48.8566, 2.3522, 12}, TestSupport.mapView(main), 1e-4);
        assertFalse(d.isShowing());
    }

    @Test // context menu: share sends the row's text in a chooser, delete removes the row, the last delete closes the list
    public void sharesAndDeletesAFavourite() {
        add("favorites", "A", 10, 20, 5);
        add("favorites", "B", 48.8566, 2.3522, 12);
        drawer(R.id.menu_favorite);
        Dialog d = ShadowDialog.getLatestDialog();
        DragSortListView l = list(d);
        context(l, 1, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is the name followed by latitude and longitude, each with six decimals.
        assertEquals("B: 48.856600, 2.352200", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Deleting A refreshes the open list in place, so B moves to position 0.
        context(l, 0, 2);
        assertEquals(List.of("B 48.8566 2.3522 12"), rows("favorites"));
        assertEquals("B", name(l, 0));
        context(l, 0, 2);
        assertEquals(List.of(), rows("favorites"));
        assertFalse(d.isShowing());
    }

    @Test // edit mode shows the handles; a drop either way renumbers the ids into the new order
    public void editModeShowsHandlesAndDropReorders() {
        add("favorites", "A", 1, 1, 1);
        add("favorites", "B", 2, 2, 2);
        add("favorites", "C", 3, 3, 3);
        drawer(R.id.menu_favorite);
        Dialog d = ShadowDialog.getLatestDialog();
        DragSortListView l = list(d);
        ListAdapter a = l.getInputAdapter();
        assertEquals(View.GONE, a.getView(0, null, l).findViewById(R.id.drag_handle).getVisibility());
        menu(d, 0);
        assertEquals(View.VISIBLE, a.getView(0, null, l).findViewById(R.id.drag_handle).getVisibility());
        // Moving C to the top renumbers the ids, so reading in _id order gives C first; moving it
        // back restores A, B, C.
        l.moveItem(2, 0);
        assertEquals(List.of("C 3.0 3.0 3", "A 1.0 1.0 1", "B 2.0 2.0 2"), rows("favorites"));
        assertEquals("C", name(l, 0));
        l.moveItem(0, 2);
        assertEquals(List.of("A 1.0 1.0 1", "B 2.0 2.0 2", "C 3.0 3.0 3"), rows("favorites"));
    }

    @Test // export writes NAME.json, a second export asks before overwriting, import adds the file's rows
    public void exportsConfirmsOverwriteAndImports() throws Exception {
        add("favorites", "A", 1, 1, 1);
        drawer(R.id.menu_favorite);
        Dialog d = ShadowDialog.getLatestDialog();
        menu(d, 1);
        // The proposed file name is "fgps-" followed by the date in dd-dd-yyyy form.
        assertTrue(edit(ShadowAlertDialog.getLatestAlertDialog()).getText().toString().matches("fgps-\\d\\d-\\d\\d-\\d{4}"));
        submit("favs");
        File file = new File(Environment.getExternalStorageDirectory(), "favs.json");
        // Whole-number values are written without decimals, and the file holds only the table's
        // rows.
        assertEquals("[{\"name\":\"A\",\"lat\":1,\"long\":1,\"zoom\":1}]", Files.readString(file.toPath()));
        add("favorites", "B", 2, 3, 4);
        menu(d, 1);
        submit("favs");
        // Reusing a file name asks for confirmation before overwriting, and OK rewrites the file
        // with both rows.
        assertEquals(main.getString(R.string.file_exists, "favs.json"), message());
        click(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Files.readString(file.toPath()).contains("\"name\":\"B\",\"lat\":2,\"long\":3,\"zoom\":4"));
        db.getWritableDatabase().delete("favorites", null, null);
        menu(d, 2);
        // Entry 0 of the file chooser; favs.json is the only .json file this test wrote.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(List.of("A 1.0 1.0 1", "B 2.0 3.0 4"), rows("favorites"));
        // The import refreshes the list that is already open.
        assertEquals("B", name(list(d), 1));
    }

    @Test // an empty table prompts instead of listing; OK imports, or toasts when there is no .json file
    public void emptyFavouritesOfferAnImport() throws Exception {
        drawer(R.id.menu_favorite);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt is the latest dialog of any kind, so no list dialog was opened for an empty
        // table.
        assertSame(prompt, ShadowDialog.getLatestDialog());
        assertEquals(main.getString(R.string.favorites_empty), shadowOf(prompt).getTitle().toString());
        click(prompt);
        // With no .json file in external storage, OK on the prompt only shows a toast.
        assertEquals(main.getString(R.string.error_nothing_import), ShadowToast.getTextOfLatestToast());
        Files.writeString(new File(Environment.getExternalStorageDirectory(), "f.json").toPath(), "[{\"name\":\"A\",\"lat\":1,\"long\":2,\"zoom\":3}]");
        drawer(R.id.menu_favorite);
        click(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // After the import the list dialog opens with the new row.
        assertEquals(List.of("A 1.0 2.0 3"), rows("favorites"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("A", name(list(d), 0));
    }

    @Test // job 10: history opens scrolled to its newest row, without the favourites menu
    public void historyOpensAtTheNewestRow() {
        for (int i = 0; i < 20; i++) add("history", "H" + i, i, i, 5);
        drawer(R.id.menu_history);
        Dialog d = ShadowDialog.getLatestDialog();
        DragSortListView l = list(d);
        // Of 20 rows the last, H19 with the highest _id, is in view and the top is scrolled out.
        assertTrue(l.getFirstVisiblePosition() > 0);
        assertEquals(19, l.getLastVisiblePosition());
        assertEquals(View.GONE, d.findViewById(R.id.dialog_menu).getVisibility());
    }

    @Test // an empty history only toasts
    public void emptyHistoryOnlyToasts() {
        drawer(R.id.menu_history);
        assertEquals(main.getString(R.string.history_empty), ShadowToast.getTextOfLatestToast());
        // No dialog at all was shown during this test.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
