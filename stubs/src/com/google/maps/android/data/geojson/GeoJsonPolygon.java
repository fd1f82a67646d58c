// Stand-in for the android-maps-utils class of the same name.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/** A polygon: its outer ring then its holes, each a list of points. */
public class GeoJsonPolygon {
    private final List<? extends List<LatLng>> coordinates;

    public GeoJsonPolygon(List<? extends List<LatLng>> coordinates) {
        this.coordinates = coordinates;
    }

    public List<? extends List<LatLng>> getCoordinates() {
        return coordinates;
    }
}
