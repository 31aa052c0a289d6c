/*
 * Robolectric tests that drive FakeGPSService through onStartCommand intents. They check what
 * reaches the recording location manager shadow, the foreground notification, status broadcasts,
 * toasts and the history table. Each test starts from a reset recorder with altitude tracking off,
 * and tearDown stops any running service so runner threads don't carry into the next test. Sends
 * happen on the runner thread, so assertions poll with waitFor instead of checking right after a
 * start. The history helpers open their own LocationDatabase on the same database file the service
 * writes.
 */
package com.garvibex.fakegps.app;

import static com.garvibex.fakegps.app.TestSupport.RecordingLocationManager.last;
import static com.garvibex.fakegps.app.TestSupport.waitFor;
import static com.garvibex.fakegps.app.FakeGPSService.*;
import static org.junit.Assert.*;
import static unnamed.PrefKeys.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.garvibex.fakegps.app.TestSupport.RecordingLocationManager;
import com.garvibex.fakegps.free.R;
import com.melbebex.BootReceiver;

import java.net.ServerSocket;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import unnamed.LocationDatabase;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingLocationManager.class)
public class FakeGPSServiceTest {
    private Application app;
    private FakeGPSService service;

    @Before
    public void setUp() throws Exception {
        // Clears locations and providers recorded by an earlier test.
        RecordingLocationManager.reset();
        // Address and elevation lookups in these tests go to what TestSupport starts here; the
        // history names and altitudes expected below depend on its answers.
        TestSupport.startGeocodeServer();
        app = RuntimeEnvironment.getApplication();
        // Altitude tracking is off by default, so altitude comes from the settings;
        // tracksElevationAndKeepsHistory turns tracking on.
        prefs().putBoolean(TRACK_ALTITUDE, false).commit();
    }

    @After
    public void tearDown() {
        if (service != null) service.stopFakeLocation();
        RecordingLocationManager.reset();
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private Intent start(boolean noHistory) {
        // With EXTRA_NO_HISTORY true, a start writes no history row.
        return new Intent(app, FakeGPSService.class).setAction(ACTION_START).putExtra(EXTRA_NO_HISTORY, noHistory);
    }

    private Intent start(double lat, double lng, boolean noHistory) {
        return start(noHistory).putExtra(EXTRA_LATITUDE, lat).putExtra(EXTRA_LONGITUDE, lng);
    }

    private static boolean at(String provider, double lat, double lng) {
        Location l = last(provider);
        // A tolerance of 1e-5 degrees absorbs microdegree rounding (1e-6) and floating-point
        // drift.
        return l != null && Math.abs(l.getLatitude() - lat) < 1e-5 && Math.abs(l.getLongitude() - lng) < 1e-5;
    }

    private static List<Location> gps() {
        // Copies the list under its lock, because sends from the runner thread can be recorded
        // during the copy.
        synchronized (RecordingLocationManager.sent) { return RecordingLocationManager.sent.stream().filter(l -> l.getProvider().equals("gps")).collect(Collectors.toList()); }
    }

    private Intent lastStatus() {
        // Returns the newest status broadcast; get throws when none was sent, which fails the
        // test.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> ACTION_STATUS_UPDATE.equals(i.getAction())).reduce((a, b) -> b).get();
    }

    private static boolean edit(Settings s, String key, Object v) {
        Preference p = s.findPreference(key);
        // Runs the preference's own change listener as a user edit would, and stops when the
        // listener refuses; the value is stored only after it is accepted.
        if (!p.getOnPreferenceChangeListener().onPreferenceChange(p, v)) return false;
        if (p instanceof CheckBoxPreference) ((CheckBoxPreference) p).setChecked((Boolean) v);
        else ((EditTextPreference) p).setText((String) v);
        // Idles the main looper so work posted by the listener runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private List<String> history() {
        List<String> names = new ArrayList<>();
        // Ordered by _id, so names come back oldest first.
        try (LocationDatabase db = new LocationDatabase(app); Cursor c = db.getReadableDatabase().query("history", new String[] {"name"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    private void addHistory(String name, double lat, double lng) {
        try (LocationDatabase db = new LocationDatabase(app)) {
            // Inserts with raw SQL so the trim trigger runs just as it does for rows the service
            // writes; zoom takes its default of 0.
            db.getWritableDatabase().execSQL("insert into history (name, lat, long) values (?, ?, ?)", new Object[] {name, lat, lng});
        }
    }

    /** Job 2: Double, Integer-microdegree and decimal-comma String extras: mock locations, foreground with Pause, status broadcast. */
    @Test
    public void startsFakingFromEachExtraForm() {
        service = TestSupport.bindableService();
        // A null intent gets START_STICKY and starts nothing.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertFalse(service.isRunning());
        // Three forms of start: doubles, int microdegrees (12500000 becomes 12.5), and strings
        // with a decimal comma ("-33,8688" becomes -33.8688).
        Intent[] starts = {start(48.8566, 2.3522, true), start(true).putExtra(EXTRA_LATITUDE, 12500000).putExtra(EXTRA_LONGITUDE, -45250000),
                start(true).putExtra(EXTRA_LATITUDE, "-33,8688").putExtra(EXTRA_LONGITUDE, "151,2093")};
        double[][] points = {{48.8566, 2.3522}, {12.5, -45.25}, {-33.8688, 151.2093}};
        for (int i = 0; i < 3; i++) {
            double lat = points[i][0], lng = points[i][1];
            assertEquals(Service.START_STICKY, service.onStartCommand(starts[i], 0, i + 2));
            // Each start must reach the gps, network and "g" providers at the expected point.
            waitFor(() -> at("gps", lat, lng) && at("g", lat, lng) && at("network", lat, lng));
            assertTrue(service.isRunning());
            Notification n = shadowOf(service).getLastForegroundNotification();
            // The first notification action is Pause, and its intent targets this service with
            // ACTION_STOP.
            assertEquals("Pause", n.actions[0].title);
            Intent pause = shadowOf(n.actions[0].actionIntent).getSavedIntent();
            assertEquals(ACTION_STOP, pause.getAction());
            assertEquals(FakeGPSService.class.getName(), pause.getComponent().getClassName());
            // The "ia" extra of the status broadcast is true while running; stopsFaking expects
            // false after a stop.
            assertTrue(lastStatus().getBooleanExtra("ia", false));
            // Stopped every round, so the next start begins with no providers.
            service.stopFakeLocation();
        }
    }

    /** Job 3: the notification's Pause (ACTION_STOP) intent stops the runner, removes providers and notification, toasts, broadcasts. */
    @Test
    public void stopsFaking() {
        service = TestSupport.bindableService();
        service.onStartCommand(start(10, 20, true), 0, 1);
        waitFor(() -> at("network", 10, 20));
        Intent pause = shadowOf(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        // Feeds the Pause intent itself back to the service; a stop returns START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(pause, 0, 2));
        assertFalse(service.isRunning());
        // The stop removed every provider the runner had added.
        assertTrue(RecordingLocationManager.testProviders.isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertEquals(app.getString(R.string.toast_stopped), ShadowToast.getTextOfLatestToast());
        assertFalse(lastStatus().getBooleanExtra("ia", true));
    }

    /** Job 5 (manual): altitude plus offset kept over two rounds (no lookup), accuracy from settings, no network with use_network off. */
    @Test
    public void usesManualAltitudeOffsetAndAccuracy() {
        // Expects altitude 100 plus offset 5 and accuracy 3. A 1000 ms interval lets two rounds
        // arrive quickly, and with use_network off no network location is sent.
        prefs().putString(ALTITUDE, "100").putBoolean(OFFSET_ENABLED, true).putString(OFFSET, "5")
                .putString(ACCURACY, "3").putBoolean(USE_NETWORK, false).putString(UPDATE_INTERVAL, "1000").commit();
        service = TestSupport.bindableService();
        service.onStartCommand(start(10, 20, true), 0, 1);
        // Waiting for two rounds shows the altitude stays 105 on repeated sends, not only on the
        // first.
        waitFor(() -> gps().size() >= 2);
        service.stopFakeLocation();
        assertEquals(105, last("gps").getAltitude(), 1e-6);
        assertEquals(3f, last("gps").getAccuracy(), 1e-6f);
        assertNull(last("network"));
    }

    /** Jobs 4, 5 (tracked): elevation sent; history row by address, none with EXTRA_NO_HISTORY, by coordinates when the lookup fails. */
    @Test
    public void tracksElevationAndKeepsHistory() throws Exception {
        prefs().putBoolean(TRACK_ALTITUDE, true).putString(UPDATE_INTERVAL, "1000").commit();
        service = TestSupport.bindableService();
        service.onStartCommand(start(27.9881, 86.925, true), 0, 1);
        // Waits until this point's tracked elevation, 8848, appears in a sent location.
        waitFor(() -> at("gps", 27.9881, 86.925) && last("gps").getAltitude() == 8848);
        // This start passes noHistory false, so a history row should follow.
        service.onStartCommand(start(30.0444, 31.2357, false), 0, 2);
        // After the lookups, the shared altitude becomes 23 for this point and one history row
        // exists.
        waitFor(() -> !history().isEmpty() && FakeGPSService.altitude == 23);
        assertEquals(List.of("Cairo, Egypt"), history());
        String port = System.getProperty("http.proxyPort");
        // Binds a free port and closes it at once, so a proxy on that port refuses connections and
        // the address lookup fails.
        try (ServerSocket dead = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(dead.getLocalPort()));
        }
        try {
            service.onStartCommand(start(48.8566, 2.3522, false), 0, 3);
            waitFor(() -> history().size() == 2);
        } finally {
            // Restores the proxy port even if the wait times out.
            System.setProperty("http.proxyPort", port);
        }
        // A failed lookup names the row by its coordinates: 48.8566 prints as "48.856600".
        assertEquals("48.856600, 2.352200", history().get(1));
    }

    /** Job 12: Settings reach the running service (icon hidden, interval raised to 1000 ms, an unfinished altitude or offset falls back); history size and speed multiplier checks. */
    @Test
    public void settingsReachTheService() {
        service = TestSupport.bindableService();
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        // The preference accepts 200 ms, yet the later gap check expects sends at least 1000 ms
        // apart.
        assertTrue(edit(s, UPDATE_INTERVAL, "200"));
        service.onStartCommand(start(10, 20, true), 0, 1);
        assertTrue(edit(s, SHOW_ICON, false));
        Notification n = shadowOf(service).getLastForegroundNotification();
        // With the icon hidden, the notification drops to minimum priority and carries no small
        // icon.
        assertEquals(Notification.PRIORITY_MIN, n.priority);
        assertNull(n.getSmallIcon());
        assertTrue(edit(s, TRACK_ALTITUDE, true));
        assertTrue(FakeGPSService.trackAltitude);
        assertTrue(edit(s, TRACK_ALTITUDE, false));
        assertFalse(FakeGPSService.trackAltitude);
        // A lone "-" is what typing a minus sign leaves; both fields accept it, and the service's
        // altitude becomes 42.
        assertTrue(edit(s, OFFSET_ENABLED, true) && edit(s, OFFSET, "-") && edit(s, ALTITUDE, "-"));
        assertEquals(42f, FakeGPSService.altitude, 0f);
        waitFor(() -> gps().size() >= 2);
        // Gap between the first two gps sends; the range of 1000 to 2500 ms allows for scheduling
        // jitter.
        long gap = gps().get(1).getTime() - gps().get(0).getTime();
        assertTrue("gap " + gap, gap >= 1000 && gap < 2500);
        addHistory("a", 1, 1);
        addHistory("b", 2, 2);
        addHistory("c", 3, 3);
        // History sizes 0 and 201 and a speed multiplier of 0 are each refused with exactly one
        // invalid_value toast.
        for (String[] kv : new String[][] {{HISTORY_SIZE, "0"}, {HISTORY_SIZE, "201"}, {SPEED_MULTIPLIER, "0"}}) {
            int toasts = ShadowToast.shownToastCount();
            assertFalse(kv[1], edit(s, kv[0], kv[1]));
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(app.getString(R.string.invalid_value), ShadowToast.getTextOfLatestToast());
        }
        // Refused sizes leave the three rows untouched.
        assertEquals(List.of("a", "b", "c"), history());
        assertTrue(edit(s, HISTORY_SIZE, "2"));
        // A limit of 2 keeps the two highest ids: "a" (id 1) is dropped, and "b" and "c" remain.
        assertEquals(List.of("b", "c"), history());
    }

    /** Job 13: boot starts the service at the newest history point, unsaved, only with start_on_boot on and a history. */
    @Test
    public void bootStartsAtNewestHistoryPoint() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        prefs().putBoolean(START_ON_BOOT, true).commit();
        new BootReceiver().onReceive(app, boot);
        // start_on_boot is on but history is empty, so nothing starts.
        assertNull(shadowOf(app).getNextStartedService());
        addHistory("old", 1.5, 2.5);
        addHistory("new", 3.5, 4.5);
        prefs().putBoolean(START_ON_BOOT, false).commit();
        new BootReceiver().onReceive(app, boot);
        // History exists but start_on_boot is off, so nothing starts.
        assertNull(shadowOf(app).getNextStartedService());
        prefs().putBoolean(START_ON_BOOT, true).commit();
        new BootReceiver().onReceive(app, boot);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FakeGPSService.class.getName(), started.getComponent().getClassName());
        assertEquals(ACTION_START, started.getAction());
        // The boot start is marked no-history, so replaying the point adds no row.
        assertTrue(started.getBooleanExtra(EXTRA_NO_HISTORY, false));
        service = TestSupport.bindableService();
        service.onStartCommand(started, 0, 1);
        // The service starts at the newest row, "new", at 3.5, 4.5.
        waitFor(() -> at("gps", 3.5, 4.5));
    }
}
