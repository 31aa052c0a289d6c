/*
 * An immutable coordinate pair stored as int microdegrees; it can be built from microdegrees or
 * from degrees, and it prints back as degrees with six places.
 */
package unnamed;

import java.io.Serializable;
import java.util.Locale;

/**
 * A map point kept in whole microdegrees.
 */
public final class GeoPoint implements MapPoint, Serializable {
    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    /** Takes degrees, rounded to the nearest microdegree. */
    public GeoPoint(double latitude, double longitude) {
        // For example, 48.8566 degrees becomes 48856600 and -45.25 becomes -45250000.
        this((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
    }

    public static GeoPoint copyOf(GeoPoint point) {
        return new GeoPoint(point.latitudeE6, point.longitudeE6);
    }

    @Override
    public int getLatitudeE6() {
        return latitudeE6;
    }

    @Override
    public int getLongitudeE6() {
        return longitudeE6;
    }

    @Override
    public String toString() {
        // Locale.US forces a decimal point whatever the device locale; 12500000 prints as
        // "12.500000".
        return String.format(Locale.US, "%.6f, %.6f", latitudeE6 / 1E6, longitudeE6 / 1E6);
    }
}
