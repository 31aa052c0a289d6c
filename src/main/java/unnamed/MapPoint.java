/*
 * Lets callers read either map's center as integer microdegrees.
 */
package unnamed;

/**
 * A point on the map in microdegrees.
 */
public interface MapPoint {
    int getLatitudeE6();
    int getLongitudeE6();
}
