/*
 * Shows an osmdroid map inside a fragment and drives it through the MapController calls.
 * createFragment stores the options and gives the new fragment a reference back to the controller.
 * When the fragment builds its view, it configures osmdroid, creates the MapView and passes it to
 * attach. attach applies the options, adds overlays and fires the ready callback. Because mapView
 * and options are shared between fragment and controller, createFragment must run before the view
 * is created, and the center and zoom methods work only after attach has stored the view.
 */
package unnamed;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * The OpenStreetMap map (type 256), an osmdroid MapView in a fragment. Used when Play services are
 * missing or when the user picks it.
 */
public final class FallbackMapController extends MapController {
    /**
     * Null until the fragment's view has been created; setCenter, getCenter, setZoom and getZoom
     * all dereference it.
     */
    private MapView mapView;
    private MapOptions options;

    public FallbackMapController(MapReadyCallback callback) {
        super(callback);
    }

    public static final class MapFragment extends Fragment {
        /**
         * Set only by createFragment; when it is null, the view is built without options, overlays
         * or the ready callback.
         */
        FallbackMapController controller;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Context context = inflater.getContext();
            // The osmdroid configuration and user agent are set before the MapView is constructed,
            // so the view is built with them in place.
            Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));
            Configuration.getInstance().setUserAgentValue(context.getPackageName());
            MapView mapView = new MapView(context);
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            mapView.setMultiTouchControls(true);
            if (controller != null) {
                controller.attach(mapView);
            }
            return mapView;
        }
    }

    @Override
    public Fragment createFragment(MapOptions options) {
        this.options = options;
        MapFragment fragment = new MapFragment();
        fragment.controller = this;
        return fragment;
    }

    private void attach(MapView view) {
        mapView = view;
        Context context = view.getContext();
        // With the option on, the zoom buttons appear and fade after use; with it off, they are
        // never shown.
        view.getZoomController().setVisibility(options.showZoomControls
                ? CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT : CustomZoomButtonsController.Visibility.NEVER);
        if (options.showCompass) {
            CompassOverlay compass = new CompassOverlay(context, new InternalCompassOrientationProvider(context), view);
            compass.enableCompass();
            view.getOverlays().add(compass);
        }
        if (options.showMyLocation) {
            MyLocationNewOverlay myLocation = new MyLocationNewOverlay(new GpsMyLocationProvider(context), view);
            myLocation.enableMyLocation();
            view.getOverlays().add(myLocation);
        }
        // Fires only after mapView is stored and the overlays are added, so a setCenter made from
        // the callback finds the view ready.
        callback.onMapReady();
    }

    @Override
    public void setCenter(GeoPoint point) {
        // Converts microdegrees back to degrees for osmdroid, e.g. 48856600 / 1E6 = 48.8566.
        mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6));
    }

    @Override
    public MapPoint getCenter() {
        IGeoPoint center = mapView.getMapCenter();
        return new GeoPoint(center.getLatitude(), center.getLongitude());
    }

    @Override
    public void setZoom(int zoom) {
        mapView.getController().setZoom((double) zoom);
    }

    @Override
    public int getZoom() {
        // osmdroid zoom is fractional; rounding makes 12.6 report 13, while the Google controller
        // truncates the same value to 12.
        return (int) Math.round(mapView.getZoomLevelDouble());
    }

    /** OpenStreetMap has one type only. */
    @Override
    public void setMapType(int mapType) {
    }
}
