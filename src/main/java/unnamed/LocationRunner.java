/*
 * Runs on a thread whose identity is held in runnerThread. run loops while that field still names
 * the current thread, sending one location per provider and then sleeping for interval
 * milliseconds. setLocation, sendLocations and the provider removal in stop all share the
 * locations map and provider set under the object lock. stop clears the field, interrupts the
 * sleep and joins the thread before touching the providers, so no send overlaps their removal.
 * Altitude is the FakeGPSService altitude plus the local offset, and accuracy is reread from
 * preferences every round.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.garvibex.fakegps.app.FakeGPSService;
import com.melbebex.App;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Sends, every interval while its thread runs, one mock location for each provider it was given.
 * Test providers are added on first use and removed on stop.
 */
public class LocationRunner implements Runnable {
    public static final String GPS_PROVIDER = LocationManager.GPS_PROVIDER;
    public static final String NETWORK_PROVIDER = LocationManager.NETWORK_PROVIDER;

    public static int threadCounter = 0;

    /** The thread sending updates; it stops once this field no longer names it. */
    public volatile Thread runnerThread;
    /** Milliseconds between updates. */
    public volatile int interval = 3000;
    public final int minInterval = 1000;

    /**
     * Insertion-ordered, so providers are sent in the order they were first set; calling
     * setLocation again for the same provider replaces its point.
     */
    private final Map<String, GeoPoint> locations = new LinkedHashMap<>();
    private final Set<String> testProviders = new HashSet<>();
    /**
     * volatile so that a value set from any thread is seen by the runner's next round.
     */
    private volatile float altitudeOffset;

    public final synchronized void setLocation(String provider, GeoPoint point) {
        locations.put(provider, point);
    }

    /** Sets the offset added to the altitude of every location sent. */
    public final void setAltitude(float offset) {
        altitudeOffset = offset;
    }

    public final boolean isRunning() {
        Thread thread = runnerThread;
        // A thread that has not started yet, or has finished, counts as not running.
        return thread != null && thread.isAlive();
    }

    @Override
    public void run() {
        // The interrupt sent by stop breaks the sleep and leaves through the empty catch, which
        // ends run.
        try {
            // Checked every round, so assigning a different thread to the field also ends this
            // loop.
            while (runnerThread == Thread.currentThread()) {
                sendLocations();
                // The sleep happens outside the lock, so setLocation and stop can proceed between
                // rounds; a new interval applies from the next sleep.
                Thread.sleep(interval);
            }
        } catch (InterruptedException e) {
        }
    }

    private synchronized void sendLocations() {
        Context context = App.getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to 1 when the stored text is not a number, e.g. "abc"; the text "3" gives 3.
        float accuracy = 1f;
        try {
            accuracy = Float.parseFloat(prefs.getString(PrefKeys.ACCURACY, "1"));
        } catch (NumberFormatException e) {
        }
        for (Map.Entry<String, GeoPoint> entry : locations.entrySet()) {
            String provider = entry.getKey();
            // Set.add returns true only the first time, so each provider is registered and enabled
            // once, and stop remembers it for removal.
            if (testProviders.add(provider)) {
                // Registers a provider that needs no network, satellite or cell, has no cost,
                // supports altitude, speed and bearing, and reports low power with fine accuracy.
                locationManager.addTestProvider(provider, false, false, false, false, true, true, true,
                        Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
                locationManager.setTestProviderEnabled(provider, true);
            }
            Location location = new Location(provider);
            location.setLatitude(entry.getValue().getLatitudeE6() / 1E6);
            location.setLongitude(entry.getValue().getLongitudeE6() / 1E6);
            location.setAltitude(FakeGPSService.altitude + altitudeOffset);
            location.setAccuracy(accuracy);
            location.setTime(System.currentTimeMillis());
            // Android refuses mock locations that lack a time or an elapsed-realtime stamp, so
            // both are set.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            locationManager.setTestProviderLocation(provider, location);
        }
    }

    /**
     * Stops the thread and waits for it, then removes the test providers and forgets the
     * locations.
     */
    public final void stop() {
        Thread thread = runnerThread;
        // Cleared before the interrupt, so the loop check fails even if the interrupt arrives
        // while a send is running rather than during sleep.
        runnerThread = null;
        if (thread != null) {
            thread.interrupt();
            try {
                // Waits for any round in progress to finish, so the providers are removed only
                // after the last send.
                thread.join();
            } catch (InterruptedException e) {
            }
        }
        // Takes the same lock as sendLocations and setLocation while it empties the shared
        // provider set and location map.
        synchronized (this) {
            LocationManager locationManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
            for (String provider : testProviders) {
                locationManager.removeTestProvider(provider);
            }
            testProviders.clear();
            locations.clear();
        }
    }
}
