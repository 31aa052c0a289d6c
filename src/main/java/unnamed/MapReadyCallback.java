/*
 * Lets a controller tell its owner that its map is set up.
 */
package unnamed;

/**
 * Called once the map can take a center.
 */
public interface MapReadyCallback {
    void onMapReady();
}
