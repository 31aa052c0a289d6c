package com.garvibex.fakegps.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.melbebex.App;
import com.garvibex.fakegps.app.ui.Main;
import com.garvibex.fakegps.free.R;

import unnamed.GeoPoint;
import unnamed.Geocoder;
import unnamed.LocationDatabase;
import unnamed.LocationRunner;
import unnamed.LocationUpdater;
import unnamed.PrefKeys;

/**
 * Started service that feeds one point to the LocationRunner and keeps a foreground notification
 * while it runs. Its action and extra names are read from string resources when the class loads,
 * which calls App.getContext, so the class must not load before App.onCreate.
 */
public class FakeGPSService extends Service {
	public final class LocalBinder extends Binder { public final FakeGPSService service = FakeGPSService.this; }

	/**
	 * Intent actions to start and stop a simulation process.
	 * Extras EXTRA_LATITUDE, EXTRA_LONGITUDE are mandatory for start action.
	 */
    public static final String ACTION_START = App.getContext().getString(R.string.i_sta);
    public static final String ACTION_STOP = App.getContext().getString(R.string.i_sto);
    public static final String EXTRA_LATITUDE = App.getContext().getString(R.string.i_stl);
    public static final String EXTRA_LONGITUDE = App.getContext().getString(R.string.i_stg);
    public static final String EXTRA_NO_HISTORY = App.getContext().getString(R.string.i_noh);

	/**
	 * Intent action sended when status changes.
	 * Extras are:
	 * 		"ll" as GeoPoint (lattitude and longitude),
	 * 		"ia" a boolean telling if service is started (is running).
	 */
    public static final String ACTION_STATUS_UPDATE = App.getContext().getString(R.string.i_rtu);

    /**
	 * These are filled from shared preferences and kept up-to-date by prefsReceiver.
	 */
	public static boolean showIcon;
    public static boolean useNetwork;

	public static boolean trackAltitude;
	public static float altitude;
	public static float speedMultiplier;

	/**
	 * Used when parsing coordinates given as strings to replace the decimal separator.
	 */
	private static String[] DECIMAL_SEPARATORS;
	static {
		// Double.valueOf ignores the locale, so this parse always succeeds and the array is always
		// {",", "."}. parseCoordinate then turns "12,5" into "12.5".
		Double d = null; try { d = Double.valueOf("1.00"); } catch (NumberFormatException nfe) {}
		DECIMAL_SEPARATORS = d != null ? new String[] {",", "."} : new String[] {".", ","};
	}

	/**
     * Used to store history.
     */
    LocationDatabase dbHelper;

    /**
     * Saves set locations to history.
     */
	private LocationUpdater locationUpdater;

	/**
	 * Location runner where setting of location is performed.
	 */
	private final LocationRunner locationRunner = new LocationRunner();

	/**
	 * Listens for preference updates and loads them to statics above.
	 * If showIcon preference changes updateNotification is called.
	 */
	BroadcastReceiver prefsReceiver = new BroadcastReceiver() {
		public final void onReceive(Context context, Intent intent) {
			// The notification is rebuilt only when showIcon changed while a simulation runs,
			// because the small icon and the priority depend on it.
			boolean old = showIcon;
			loadPreferences(intent);
			if (old != showIcon && isRunning())
				FakeGPSService.this.updateNotification(statusText);
		}
	};

    @Override
    public void onCreate() {
        dbHelper = new LocationDatabase(this);
		locationUpdater = new LocationUpdater(dbHelper);

        // Every setting is loaded once here; after that the receiver reloads only the key named in
        // each broadcast.
        loadPreferences(null);
        registerReceiver(prefsReceiver, new IntentFilter(Settings.ACTION_SETTINGS_CHANGED));
    }

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system passes a null intent when it restarts a sticky service. In that case nothing
		// is set and START_STICKY is returned.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_START.equals(action)) {
			double longitude = parseCoordinate(intent.getExtras().get(EXTRA_LONGITUDE));
			double latitude = parseCoordinate(intent.getExtras().get(EXTRA_LATITUDE));
			boolean addToHistory = !intent.getBooleanExtra(EXTRA_NO_HISTORY, false);
			setFakeLocation(longitude, latitude, addToHistory);
		}
		else if (ACTION_STOP.equals(action))
		{
			stopFakeLocation();
			// A stopped service is not restarted by the system.
			return START_NOT_STICKY;
		}
		return START_STICKY;
	}

	// Setting Fake Location

	protected String statusText;

	/**
 	 * Used for broadcasting and obtaining current geolocation.
 	 */
	private GeoPoint lastLocation;

	/**
 	 * Sets mock location and updates everything associated with it,
 	 * statusbar notification and broadcast of current status.
 	 * This method contains all necessary behavior to set the mock location
 	 * that is, if the mock location mode is already set and thread running
	 * they will just be updated.
 	 */
	public final synchronized void setFakeLocation(double longitude, double latitude, boolean saveToHistory) {
		// GeoPoint takes latitude first, in whole microdegrees truncated toward zero; 12.5 becomes
		// 12500000. The method itself takes longitude first.
		GeoPoint geoPoint = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
		locationRunner.setLocation(LocationRunner.GPS_PROVIDER, geoPoint);
		// The GPS and "g" providers always get the point; the network provider gets it only when
		// useNetwork is set.
		locationRunner.setLocation("g", geoPoint);
		if (useNetwork)
			locationRunner.setLocation(LocationRunner.NETWORK_PROVIDER, geoPoint);

		// A thread is started only when none is running; otherwise only the locations set above
		// change.
		if (!locationRunner.isRunning()) {
			locationRunner.runnerThread = new Thread(locationRunner,"runner-"+LocationRunner.threadCounter++);
			locationRunner.runnerThread.start();
		}
		// Stored before broadcastStatus, which sends it as the "ll" extra.
		lastLocation = GeoPoint.copyOf(geoPoint);

		// updateNotification calls startForeground, so every call puts the service in the
		// foreground.
		updateNotification(getString(R.string.msg_fake_location, latitude, longitude));
		broadcastStatus();
		// The elevation result is written to the static altitude field. A failure leaves the
		// previous altitude in place.
		if (trackAltitude) Geocoder.fetchElevation(geoPoint, new Geocoder.ElevationCallback() {
			@Override public final void onElevation(double val) { altitude = (float)val; }
			@Override public final void onFailure() { }
		});
		if (saveToHistory) {
			// The updater is the callback for reverseGeocode and saves these raw degrees with the
			// result.
			locationUpdater.longitude = longitude;
			locationUpdater.latitude = latitude;
			Geocoder.reverseGeocode(geoPoint, locationUpdater);
		}
	}

	/**
	 * Stops sending mock locations and leaves the foreground state.
	 * The service itself keeps running in the background.
	 */
	public final synchronized void stopFakeLocation() {
		this.locationRunner.stop();

		// Passing true also removes the notification.
		stopForeground(true);
        Toast.makeText(this, R.string.toast_stopped, Toast.LENGTH_SHORT).show();

		broadcastStatus();
	}

	/**
	 * Tells whether this service is currently sending updates.
	 */
	public final boolean isRunning() { return locationRunner != null && locationRunner.isRunning(); }

	/**
	 * Converts an intent extra to a coordinate. Doubles are taken as they are,
	 * integers are read as microdegrees and strings are parsed after the decimal
	 * comma is replaced with a dot. Returns 0 when the value can't be parsed.
	 */
	private static double parseCoordinate(Object obj) {
		// Null, other types and unparseable strings all give 0, which is also a valid coordinate.
		// For example, Integer 12500000 gives 12.5 and String "12,5" gives 12.5.
		double ret = 0d;
		try {
			if (obj instanceof Double) ret = ((Double)obj);
			else if (obj instanceof Integer) ret = (Integer)obj / 1E6;
			else if (obj instanceof String) ret = Double.parseDouble(obj.toString().replaceAll(DECIMAL_SEPARATORS[0], DECIMAL_SEPARATORS[1]));
		} catch (NullPointerException | NumberFormatException npe) { }
		return ret;
	}

	@Override
    public void onDestroy() {
		unregisterReceiver(prefsReceiver);
		locationRunner.stop();
		dbHelper.close();
    }

    protected static int bufferSize = 64;



    /**
     * Stores the status text and calls
     * startForeground() with a notification showing it.
     * 
     * @param status text shown in the notification
     */
	private void updateNotification(String status)
	{
        this.statusText = status;

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Main.class) .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), PendingIntent.FLAG_CANCEL_CURRENT);

        // With showIcon off, the small icon is 0.
        Notification.Builder notiBuilder = new Notification.Builder(this)
                .setSmallIcon(showIcon ? R.drawable.service_icon : 0)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(status)
                .setContentIntent(contentIntent)
                .setOngoing(true);

        if (Build.VERSION.SDK_INT >= 21) {
            // VISIBILITY_SECRET keeps the notification off the lock screen.
            notiBuilder.setVisibility(Notification.VISIBILITY_SECRET);
            notiBuilder.setCategory(Notification.CATEGORY_STATUS);
        } if (Build.VERSION.SDK_INT >= 17) {
            // This block is a separate if, not an else, so API 21 and later also get it. Minimum
            // priority is used only when the icon is hidden.
            notiBuilder.setShowWhen(false);
            if (!showIcon) notiBuilder.setPriority(Notification.PRIORITY_MIN);
        } else {
            notiBuilder.setWhen(0);  // Hides the time on versions without setShowWhen (below API 17).
        } if (Build.VERSION.SDK_INT >= 16)
            notiBuilder.addAction(android.R.drawable.ic_media_pause, "Pause", PendingIntent.getService(this, 0, new Intent(this, FakeGPSService.class).setAction(ACTION_STOP), 0));

        // The notification id is always 100, so each call replaces the same notification.
        // getNotification is used below API 16, where build() does not exist.
        startForeground(100, Build.VERSION.SDK_INT >= 16 ? notiBuilder.build() : notiBuilder.getNotification());
	}

	/**
	 * Broadcasts current status to any potential listeners.
	 */
	private void broadcastStatus() {
        // setPackage limits delivery to the named package.
        sendBroadcast(new Intent(ACTION_STATUS_UPDATE) .setPackage("com.garvibex.fakegps.app") .putExtra("ll", lastLocation) .putExtra("ia", isRunning()));
	}

	/**
	 * Reads settings from the shared preferences. It decides whether it will read them
	 * all or just a value with the key specified in the "wc" extra of the intent.
	 * @param intent   Intent naming the changed key, or null to read all settings.
	 */
	public final void loadPreferences(Intent intent) {
        // The "wc" extra names the changed key. An unknown key updates nothing.
        String key = intent == null ? null : intent.getStringExtra("wc");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (key == null || PrefKeys.SHOW_ICON.equals(key)) showIcon = prefs.getBoolean(PrefKeys.SHOW_ICON, Settings.DEFAULT_SHOW_ICON);
        // An empty string falls back to "1". A non-numeric string throws NumberFormatException
        // here, and it is not caught.
        if (key == null || PrefKeys.SPEED_MULTIPLIER.equals(key)) { String speedMult = prefs.getString(PrefKeys.SPEED_MULTIPLIER, "1"); speedMultiplier = Float.parseFloat((speedMult != null  &&  speedMult.length() > 0) ? speedMult : "1"); }
		// A non-numeric altitude or offset falls back to its default, as an empty one does.
		if (key == null || PrefKeys.ALTITUDE.equals(key))         { String altitudeString = prefs.getString(PrefKeys.ALTITUDE, "42");        try { altitude = Float.parseFloat((altitudeString != null && altitudeString.length() > 0) ? altitudeString : "42"); } catch (NumberFormatException nfe) { altitude = 42f; } }
		if (key == null || PrefKeys.TRACK_ALTITUDE.equals(key) || PrefKeys.ALTITUDE.equals(key)) {
            trackAltitude   = prefs.getBoolean(PrefKeys.TRACK_ALTITUDE, true);
        }
        if (key == null || PrefKeys.UPDATE_INTERVAL.equals(key)) {
			// A non-numeric interval falls back to 3000, and the result is never below
			// minInterval.
			String interString = prefs.getString(PrefKeys.UPDATE_INTERVAL, "3000"); int interInt = 3000; try { interInt = Integer.valueOf(interString); } catch (NumberFormatException nfe) { }
			locationRunner.interval = Math.max(interInt,locationRunner.minInterval);
		}
		// A change to either offset key reloads both. A disabled offset gives 0.
		if (key == null || PrefKeys.OFFSET_ENABLED.equals(key) || PrefKeys.OFFSET.equals(key)) {
			boolean isOffsetEnabled = prefs.getBoolean(PrefKeys.OFFSET_ENABLED, false); String offsetString = prefs.getString(PrefKeys.OFFSET, null);
			float offset = 0f; try { offset = isOffsetEnabled ? Float.parseFloat((offsetString != null && offsetString.length() > 0) ? offsetString : "0") : 0f; } catch (NumberFormatException nfe) { }
			locationRunner.setAltitude(offset);
		}
		if (key == null || PrefKeys.USE_NETWORK.equals(key))
			useNetwork = prefs.getBoolean(PrefKeys.USE_NETWORK, true);
	}
}
