// Stand-in for the android-maps-utils interface of the same name.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/** A point that a ClusterManager puts on the map. */
public interface ClusterItem {
    LatLng getPosition();
}
