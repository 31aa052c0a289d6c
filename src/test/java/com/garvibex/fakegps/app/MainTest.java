/*
 * Drives the Main activity end to end under Robolectric: starting and stopping faking, choosing
 * between the Play services map and the osmdroid fallback, place search through the local
 * geocoding server, intents sent by other apps, the rating flow, the mock-location and start-up
 * warnings, and the navigation drawer. Every test starts Main through TestSupport.startMain, which
 * binds a fresh FakeGPSService first, and locations the app sends are read back from the
 * RecordingLocationManager shadow. setUp clears that shadow's static records and mounts external
 * storage. tearDown restores the static PlayServicesChecker.status, since a test that changes it
 * would otherwise leak it into the next test.
 */
package com.garvibex.fakegps.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.garvibex.fakegps.app.ui.Main;
import com.garvibex.fakegps.free.R;
import com.google.android.gms.maps.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import unnamed.Links;
import unnamed.PlayServicesChecker;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingLocationManager.class)
public class MainTest {
    /**
     * The application context, used to seed Main's preferences before the activity starts and to
     * reach system services that the tests reconfigure.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The recorded lists are static and survive between tests; without this, last("gps") could
        // return a location sent by an earlier test.
        TestSupport.RecordingLocationManager.reset();
        // Starts only on the first call and points the JVM's HTTP proxy at the server, so search
        // and intent lookups are answered locally.
        TestSupport.startGeocodeServer();
        // Mounted is the default here; the start-up warnings test switches it to removed to make
        // the storage warning appear.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Status 0 is the value under which Main shows the Play services MapFragment in the first
        // test, so later tests start on that map again.
        PlayServicesChecker.status = 0;
    }

    /**
     * Advances the main looper's clock, running delayed posts that fall due within the span, such
     * as the rating dialog's follow-ups 2 seconds later.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Runs the drawer item's handler as if it were tapped, without opening the drawer.
     */
    private static void drawerItem(Main main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Reads the platform message view, so it only works for dialogs built with a plain message.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void opensOnTheDefaultMapAndStartsFaking() {
        ActivityController<Main> controller = TestSupport.startMain(new Intent());
        Main main = controller.get();
        assertNotNull(((AppCompatActivity) main).getSupportActionBar());
        // Nothing is faking yet, so the stop action stays hidden.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.action_stop).getVisibility());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.map_container) instanceof MapFragment);
        double[] map = TestSupport.mapView(main);
        // With no saved preferences the camera starts at -3.144, -60.02, zoom 3; the later tests
        // compare against the same default.
        assertArrayEquals(new double[] {-3.144, -60.02, 3}, map, 1e-6);

        main.findViewById(R.id.action_start).performClick();
        // The location reaches the gps test provider from another thread, so the test polls the
        // looper until it has been recorded.
        TestSupport.waitFor(() -> TestSupport.RecordingLocationManager.last("gps") != null);
        assertEquals(-3.144, TestSupport.RecordingLocationManager.last("gps").getLatitude(), 1e-6);
        assertEquals(-60.02, TestSupport.RecordingLocationManager.last("gps").getLongitude(), 1e-6);
        // The "PSC" preference goes from 0 to 1 on this first start; the rating test seeds it at
        // 7, and with that value the rating dialog appears at start-up.
        assertEquals(1, main.getPreferences(Context.MODE_PRIVATE).getInt("PSC", 0));
        // Starting the fake location also finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void stopButtonStopsFaking() {
        // The service is already faking before Main exists, so Main has to find it running when it
        // binds.
        FakeGPSService service = TestSupport.bindableService();
        service.setFakeLocation(2.3522, 48.8566, false);
        // Built directly instead of through startMain, because startMain would create and bind a
        // new service and replace the one that is running.
        Main main = org.robolectric.Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_stop).getVisibility());
        main.findViewById(R.id.action_stop).performClick();
        assertFalse(service.isRunning());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.action_stop).getVisibility());
    }

    @Test
    public void restoresTheSavedMapOnTheFallbackMapWithoutPlayServices() {
        PlayServicesChecker.status = PlayServicesChecker.SERVICE_MISSING;
        // Coordinates are stored as integers in millionths of a degree: 48856600 is 48.8566 and
        // 2352200 is 2.3522. "ui.Main" is the file that Activity.getPreferences uses for this
        // activity.
        context.getSharedPreferences("ui.Main", Context.MODE_PRIVATE).edit()
                .putInt("PREF_LAT", 48856600).putInt("PREF_LONG", 2352200).putInt("PREF_ZOOM", 7).commit();
        ActivityController<Main> controller = TestSupport.startMain(new Intent());
        Main main = controller.get();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.map_container).getView() instanceof MapView);
        assertArrayEquals(new double[] {48.8566, 2.3522, 7}, TestSupport.mapView(main), 0.005);

        // Pausing and stopping makes Main write the current map state back to its preferences.
        controller.pause().stop();
        assertEquals(256, main.getPreferences(Context.MODE_PRIVATE).getInt("PREF_MM", 0));
        // A tolerance of 5000 millionths is 0.005 degrees, the same as the map comparison above.
        assertEquals(48856600, main.getPreferences(Context.MODE_PRIVATE).getInt("PREF_LAT", 0), 5000);
    }

    @Test
    public void mapTypeDialogSwitchesMapsOrShowsThePlayServicesProblem() {
        Main main = TestSupport.startMain(new Intent()).get();
        drawerItem(main, R.id.menu_map_type);
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, types.getListView().getCount());
        // The fifth and last entry switches to the osmdroid map; idling one second lets the
        // fragment swap finish.
        shadowOf(types).clickOnItem(4);
        idle(1);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.map_container).getView() instanceof MapView);

        // Once Play services are reported missing, the same menu item shows a problem dialog
        // naming the status instead of the type list.
        PlayServicesChecker.status = PlayServicesChecker.SERVICE_MISSING;
        drawerItem(main, R.id.menu_map_type);
        AlertDialog problem = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(problem).contains("SERVICE_MISSING"));
        assertEquals(View.VISIBLE, problem.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        // Under this status the problem dialog hides its negative button, whereas under
        // SERVICE_MISSING the button is shown.
        PlayServicesChecker.status = 9;
        drawerItem(main, R.id.menu_map_type);
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void searchCentresOnTheFirstPlaceOrShowsTheFailure() {
        Main main = TestSupport.startMain(new Intent()).get();
        SearchView searchView = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // Passing true submits the query. Geocoding runs off the main thread, so the test waits
        // for the result toast.
        searchView.setQuery("Paris", true);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Found: Paris, France", ShadowToast.getTextOfLatestToast());
        // A found place is centred at zoom 9.
        assertArrayEquals(new double[] {48.8566, 2.3522, 9}, TestSupport.mapView(main), 1e-5);

        searchView.setQuery("Atlantis", true);
        // The test waits for this exact text, because the "Found" toast from the first query is
        // still the latest toast until the failure arrives.
        TestSupport.waitFor(() -> "Address not found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void intentsFromOtherAppsAreSearched() {
        Bundle address = new Bundle();
        address.putString("Address", "Tokyo");
        // The three intent shapes that are searched: shared text whose leading words precede a
        // link, a geo URI with a q parameter, and a bundle under REVERSE_ADDR_ON_MAP_BUNDLE with
        // an "Address" key.
        Intent[] intents = {
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Berlin http://example.org/berlin"),
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=London")),
                new Intent("com.htc.laputa.map.action.REVERSE_ADDR_ON_MAP").putExtra("REVERSE_ADDR_ON_MAP_BUNDLE", address)};
        String[] found = {"Berlin, Germany", "London, UK", "Tokyo, Japan"};
        for (int i = 0; i < intents.length; i++) {
            // Clears the previous iteration's toast, so that waitFor only stops on this intent's
            // result.
            ShadowToast.reset();
            TestSupport.startMain(intents[i]);
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Found: " + found[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void ratingLogsTheRatingAndOpensTheFollowUp() {
        // Seeded before start-up so that Main opens the rating dialog at once.
        context.getSharedPreferences("ui.Main", Context.MODE_PRIVATE).edit().putInt("PSC", 7).commit();
        Main main = TestSupport.startMain(new Intent()).get();
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.rate_star_2).performClick();
        // The second tap replaces the first: stars up to 4 are lit at level 1 and star 5 stays at
        // level 0.
        rate.findViewById(R.id.rate_star_4).performClick();
        assertEquals(1, ((ImageView) rate.findViewById(R.id.rate_star_4)).getDrawable().getLevel());
        assertEquals(0, ((ImageView) rate.findViewById(R.id.rate_star_5)).getDrawable().getLevel());
        // The rating is acted on after a delay. It is logged under the Analytics tag, "PRR" is set
        // and the thanks dialog is shown; after 2 more seconds the Play Store page opens.
        idle(2);
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("Rate {rating=4}")));
        assertTrue(main.getPreferences(Context.MODE_PRIVATE).getBoolean("PRR", false));
        assertEquals(main.getString(R.string.thanks), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        idle(2);
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.garvibex.fakegps.app"), shadowOf(main).getNextStartedActivity().getData());

        int[] stars = {R.id.rate_star_3, R.id.rate_star_1};
        int[] followUps = {R.string.just_thanks, R.string.did_you_try_faq};
        // The test menu item reopens the rating dialog. Three stars lead to a plain thanks and one
        // star to the FAQ question, whose positive button is pressed below.
        for (int i = 0; i < stars.length; i++) {
            shadowOf(main).clickMenuItem(R.id.test_rate_us);
            ShadowDialog.getLatestDialog().findViewById(stars[i]).performClick();
            idle(2);
            assertEquals(main.getString(followUps[i]), message(ShadowAlertDialog.getLatestAlertDialog()));
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Links.FAQ, shadowOf(main).getNextStartedActivity().getData());

        shadowOf(main).clickMenuItem(R.id.test_rate_us);
        // Cancelling the dialog without rating logs an event that begins with "Skip".
        ShadowDialog.getLatestDialog().cancel();
        idle(0);
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.startsWith("Skip")));
    }

    @Test
    public void mockLocationsNotAllowedDisableStartAndLeadToDeveloperSettings() {
        // Denying the mock_location app-op makes Main disable the start action and show the
        // mock-location dialog in its 5.x form, with the image visible.
        shadowOf(context.getSystemService(android.app.AppOpsManager.class))
                .setMode("android:mock_location", Process.myUid(), "com.garvibex.fakegps.app", android.app.AppOpsManager.MODE_ERRORED);
        Main main = TestSupport.startMain(new Intent()).get();
        assertFalse(main.findViewById(R.id.action_start).isEnabled());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.err_mock_loc_descr_5x), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.image).getVisibility());
        dialog.findViewById(R.id.button).performClick();
        // The dialog's button opens the development settings screen.
        assertEquals("com.android.settings.DevelopmentSettings", shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.test_allow_mock_4);
        Dialog steps4 = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.err_mock_loc_descr_4x), ((TextView) steps4.findViewById(R.id.message)).getText().toString());
        // From here on, startActivity throws when no activity can handle the intent, so the 4.x
        // button takes its failure path and shows err_failed_open_settings.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        steps4.findViewById(R.id.button).performClick();
        assertEquals(main.getString(R.string.err_failed_open_settings), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void startUpWarningsLeadToTheirSettings() {
        // A disabled GPS provider and removed storage each produce a start-up warning dialog;
        // pressing both positive buttons starts their two settings screens.
        shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Main main = TestSupport.startMain(new Intent()).get();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        idle(0);
        // The two started intents are compared as a set, so the test does not depend on which
        // dialog was handled first.
        assertEquals(new HashSet<>(Arrays.asList("android.settings.LOCATION_SOURCE_SETTINGS", "android.settings.MEMORY_CARD_SETTINGS")),
                new HashSet<>(Arrays.asList(shadowOf(main).getNextStartedActivity().getAction(), shadowOf(main).getNextStartedActivity().getAction())));
    }

    @Test
    public void drawerOpensFaqAndSettingsAndBackClosesItFirst() {
        Main main = TestSupport.startMain(new Intent()).get();
        drawerItem(main, R.id.menu_faq);
        assertEquals(Links.FAQ, shadowOf(main).getNextStartedActivity().getData());
        drawerItem(main, R.id.menu_settings);
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation, so one idle second is enough for the drawer to report open.
        drawer.openDrawer(GravityCompat.START, false);
        idle(1);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        // Closing after a back press animates. Each frame calls computeScroll and advances the
        // clock 20 ms, 30 frames giving 600 ms, until the drawer has settled closed.
        for (int frame = 0; frame < 30; frame++) {
            drawer.computeScroll();
            idle(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closes the drawer; the second finishes the activity.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
