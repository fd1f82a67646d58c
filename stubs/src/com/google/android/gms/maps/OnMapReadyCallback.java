// Stand-in for the Google Maps SDK interface of the same name (not usable without Google Play services).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
