// Stand-in for the Google Maps Android API (Play services renders the real map and cannot be had
// here): a plain map that keeps the camera and the type it is given.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Unlike the real class, nothing is clamped or wrapped.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
