/*
 * Helpers shared by both test classes. They start Main with FakeGPSService bound the way Android
 * would bind it, serve geocoding from a local server reached through the HTTP proxy properties,
 * poll the main looper for work finished on other threads, and read the camera of whichever map
 * Main shows. The RecordingLocationManager shadow stores the test providers and locations in
 * static lists, which tests clear through reset before use.
 */
package com.garvibex.fakegps.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.garvibex.fakegps.app.ui.Main;
import com.garvibex.fakegps.free.R;
import com.google.android.gms.maps.MapFragment;

import geocoding.GeocodeServer;

import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app's parts as Android does, and records what reaches the LocationManager. */
public final class TestSupport {
    /**
     * Static, so a single server serves every test in the JVM; nothing here stops it.
     */
    private static GeocodeServer server;

    /** Starts the geocoding stand-in once and points the JVM's HTTP proxy at it. */
    public static synchronized void startGeocodeServer() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back for the proxy setting.
            // The places file path is relative to the working directory.
            server = GeocodeServer.start(0, Paths.get("stubs/places.tsv"));
            // These are JVM-wide properties: every plain HTTP request made afterwards goes to this
            // server, whatever host it names.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
    }

    /** Creates the service and makes binding to it hand out its real binder. */
    public static FakeGPSService bindableService() {
        FakeGPSService service = Robolectric.setupService(FakeGPSService.class);
        // Robolectric then hands this binder to any bindService call for the component, so Main
        // talks to this very instance; each call replaces the earlier mapping.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FakeGPSService.class), service.onBind(new Intent()));
        return service;
    }

    public static ActivityController<Main> startMain(Intent intent) {
        // Binding is set up before setup() runs the activity through create, start and resume,
        // where Main binds.
        bindableService();
        return Robolectric.buildActivity(Main.class, intent).setup();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds with a 20 ms sleep, about 10 seconds, before the test fails.
        for (int i = 0; i < 500; i++) {
            // Idling first runs the callbacks that worker threads posted to the main looper, so
            // the condition can see their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail();
            }
        }
        fail("condition not reached");
    }

    /** The center latitude, longitude and zoom of the map that Main shows. */
    public static double[] mapView(Main main) {
        Fragment fragment = main.getFragmentManager().findFragmentById(R.id.map_container);
        if (fragment instanceof MapFragment) {
            final double[] result = new double[3];
            ((MapFragment) fragment).getMapAsync(map -> {
                result[0] = map.getCameraPosition().target.latitude;
                result[1] = map.getCameraPosition().target.longitude;
                result[2] = map.getCameraPosition().zoom;
            });
            return result;
        }
        // Any fragment other than MapFragment is taken to show an osmdroid MapView; a missing
        // fragment would throw here.
        MapView mapView = (MapView) fragment.getView();
        return new double[] {mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude(), mapView.getZoomLevelDouble()};
    }

    /** Records the test providers and mock locations, which Robolectric itself drops. */
    @Implements(LocationManager.class)
    public static class RecordingLocationManager extends ShadowLocationManager {
        /**
         * Synchronized because the app's threads add entries while the test thread reads them.
         */
        public static final List<Location> sent = Collections.synchronizedList(new ArrayList<>());
        public static final List<String> testProviders = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite, boolean requiresCell,
                boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed, boolean supportsBearing, int power, int accuracy) {
            testProviders.add(provider);
        }

        @Implementation
        protected void removeTestProvider(String provider) {
            testProviders.remove(provider);
        }

        @Implementation
        protected void setTestProviderEnabled(String provider, boolean enabled) {
        }

        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            // Stores a copy, so later changes the app makes to its Location object leave the
            // record as it was.
            sent.add(new Location(location));
        }

        /** The last location sent for the provider, or null. */
        public static Location last(String provider) {
            // Iterating a synchronized list needs its lock held; going backwards makes the first
            // match the newest entry.
            synchronized (sent) {
                for (int i = sent.size() - 1; i >= 0; i--) {
                    if (sent.get(i).getProvider().equals(provider)) {
                        return sent.get(i);
                    }
                }
            }
            return null;
        }

        public static void reset() {
            sent.clear();
            testProviders.clear();
        }
    }
}
