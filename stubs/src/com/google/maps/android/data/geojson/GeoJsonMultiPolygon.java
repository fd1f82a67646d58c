// Stand-in for the android-maps-utils class of the same name.
package com.google.maps.android.data.geojson;

import java.util.List;

public class GeoJsonMultiPolygon {
    private final List<GeoJsonPolygon> polygons;

    public GeoJsonMultiPolygon(List<GeoJsonPolygon> polygons) {
        this.polygons = polygons;
    }

    public List<GeoJsonPolygon> getPolygons() {
        return polygons;
    }
}
