// Stand-in for the Google Maps Android API (Play services renders the real map and cannot be had
// here): a plain map that keeps the camera and the type it is given.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
