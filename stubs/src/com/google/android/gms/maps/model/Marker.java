// Stand-in for the Google Maps SDK class of the same name (not usable without Google Play services).
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a GoogleMap stand-in; made by GoogleMap.addMarker. */
public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> onMap;

    /** Made by the map, which passes its own marker list so remove() can take the marker off. */
    public Marker(MarkerOptions options, List<Marker> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void remove() {
        onMap.remove(this);
    }
}
