/*
 * Base class for the map implementations. It holds the ready callback given at construction and
 * declares fragment creation plus the center, zoom and type calls, which subclasses can serve only
 * once their map exists.
 */
package unnamed;

import android.app.Fragment;

/**
 * One kind of map, shown by the fragment it creates. Center and zoom can be set once the callback
 * has fired.
 */
public abstract class MapController {
    protected final MapReadyCallback callback;

    protected MapController(MapReadyCallback callback) {
        this.callback = callback;
    }

    public abstract Fragment createFragment(MapOptions options);

    public abstract void setCenter(GeoPoint point);

    public abstract MapPoint getCenter();

    public abstract void setZoom(int zoom);

    public abstract int getZoom();

    public abstract void setMapType(int mapType);
}
