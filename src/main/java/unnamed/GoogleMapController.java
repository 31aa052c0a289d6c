/*
 * Wraps a Google MapFragment behind MapController. The GoogleMap arrives asynchronously through
 * getMapAsync. Its callback stores the map, applies the MapOptions and only then fires the ready
 * callback, so every other method depends on that callback having run.
 */
package unnamed;

import android.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * The Google map (types 1 to 4), used while Play services are available.
 */
public final class GoogleMapController extends MapController {
    /**
     * Null until getMapAsync delivers the map; the center, zoom and type methods dereference it.
     */
    private GoogleMap map;

    public GoogleMapController(MapReadyCallback callback) {
        super(callback);
    }

    @Override
    public Fragment createFragment(final MapOptions options) {
        MapFragment fragment = MapFragment.newInstance();
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                UiSettings uiSettings = googleMap.getUiSettings();
                uiSettings.setZoomControlsEnabled(options.showZoomControls);
                uiSettings.setCompassEnabled(options.showCompass);
                googleMap.setMyLocationEnabled(options.showMyLocation);
                callback.onMapReady();
            }
        });
        return fragment;
    }

    @Override
    public void setCenter(GeoPoint point) {
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6)));
    }

    @Override
    public MapPoint getCenter() {
        LatLng target = map.getCameraPosition().target;
        return new GeoPoint(target.latitude, target.longitude);
    }

    @Override
    public void setZoom(int zoom) {
        // The int zoom widens to the float that zoomTo takes.
        map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    @Override
    public int getZoom() {
        CameraPosition position = map.getCameraPosition();
        // The cast truncates, so a camera zoom of 12.9 reports 12.
        return (int) position.zoom;
    }

    @Override
    public void setMapType(int mapType) {
        // The type number is passed through unchanged; MapTypes reserves 1 to 4 for this
        // controller.
        map.setMapType(mapType);
    }
}
