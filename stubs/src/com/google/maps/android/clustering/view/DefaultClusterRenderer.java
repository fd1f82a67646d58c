// Stand-in for the android-maps-utils class of the same name: one marker per item, no cluster icons.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final Map<Marker, T> drawn = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    /** Subclasses set the item's marker look (icon, ...) here before the marker is added. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** Replaces the markers it drew before with one marker per item. */
    public void render(List<T> items) {
        for (Marker marker : drawn.keySet()) marker.remove();
        drawn.clear();
        for (T item : items) {
            MarkerOptions options = new MarkerOptions().position(item.getPosition());
            onBeforeClusterItemRendered(item, options);
            drawn.put(map.addMarker(options), item);
        }
    }

    /** The item a marker drawn by this renderer stands for, or null. */
    public T getClusterItem(Marker marker) {
        return drawn.get(marker);
    }
}
