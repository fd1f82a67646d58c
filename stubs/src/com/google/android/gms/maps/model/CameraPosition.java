// Stand-in for the Google Maps SDK class of the same name (not usable without Google Play services).
package com.google.android.gms.maps.model;

/** Where the camera looks: the map's centre and zoom level. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
