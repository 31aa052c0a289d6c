/*
 * Takes the geocoder results for the point held in latitude and longitude and writes one history
 * row. The row is named after the first address, or after the coordinates when the result is empty
 * or an error arrives.
 */
package unnamed;

import android.content.ContentValues;

import java.util.Locale;

/**
 * Saves the point it was handed to history, named by the first address found for it, or by its
 * coordinates when the lookup fails.
 */
public final class LocationUpdater implements Geocoder.GeocodeCallback {
    private final LocationDatabase database;
    /**
     * The caller sets these before the lookup; they are read when a callback fires.
     */
    public double latitude;
    public double longitude;

    public LocationUpdater(LocationDatabase database) {
        this.database = database;
    }

    @Override
    public void onAddresses(Geocoder.Address[] addresses) {
        save(addresses.length > 0 ? addresses[0].address : null);
    }

    @Override
    public void onError(Exception e) {
        save(null);
    }

    private void save(String name) {
        ContentValues values = new ContentValues();
        // The fallback name uses six decimals, e.g. 48.8566, 2.3522 becomes "48.856600, 2.352200".
        values.put("name", name != null ? name : String.format(Locale.US, "%.6f, %.6f", latitude, longitude));
        values.put("lat", latitude);
        values.put("long", longitude);
        // Zoom is left at its column default of 0; the insert fires the history trim trigger.
        database.getWritableDatabase().insert("history", "_id", values);
    }
}
