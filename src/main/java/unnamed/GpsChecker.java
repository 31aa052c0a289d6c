/*
 * Asks the system location service, through the application context, whether the GPS provider is
 * currently enabled.
 */
package unnamed;

import android.content.Context;
import android.location.LocationManager;

import com.melbebex.App;

public final class GpsChecker {
    /**
     * Tells whether the GPS provider is switched on.
     */
    public static boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
