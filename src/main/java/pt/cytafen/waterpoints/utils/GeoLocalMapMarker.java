/*
 * Turns a cursor row into a clustering item for the maps utility library, and supplies a renderer
 * that picks each marker's icon from its potability code. The constructor reads the cursor's
 * current row, so the caller must position the cursor first; the Context argument is not used.
 * Each renderer builds its three icons once and shares them with every marker it draws.
 */
package pt.cytafen.waterpoints.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import pt.cytafen.waterpoints.R;

/**
 * A water point on the map, read from a GeoLocalDB.getPois row: server id in column 1, latitude 5,
 * longitude 6 and potability 13.
 */
public class GeoLocalMapMarker implements ClusterItem {

    private final long _servID;
    private final LatLng _position;
    private final int _potable;

    public GeoLocalMapMarker(Cursor crs, Context context) {
        // The column indexes are fixed, so they must match the column order of the query that
        // produced the cursor.
        _servID = crs.getLong(1);
        _position = new LatLng(crs.getDouble(5), crs.getDouble(6));
        // Kept as a raw int; the renderer compares it with GeoLocal's three constants.
        _potable = crs.getInt(13);
    }

    public long getServID() {
        return _servID;
    }

    /**
     * The cluster manager groups items by this position.
     */
    @Override
    public LatLng getPosition() {
        return _position;
    }

    /**
     * Draws each point with the icon of its potability, as the point cards show it.
     */
    public static class ClusterRenderer extends DefaultClusterRenderer<GeoLocalMapMarker> {

        /**
         * One descriptor per state, reused for every marker instead of rebuilding the bitmap each
         * time.
         */
        private final BitmapDescriptor _icUnknown, _icPotable, _icNotPotable;

        public ClusterRenderer(Context context, GoogleMap map, ClusterManager<GeoLocalMapMarker> clusterManager) {
            super(context, map, clusterManager);
            _icUnknown = icon(context, R.drawable.ic_potabilidade_nao_comprovada);
            _icPotable = icon(context, R.drawable.ic_potavel);
            _icNotPotable = icon(context, R.drawable.ic_nao_potavel);
        }

        /**
         * Called for each unclustered item before its marker is added; clusters keep the library's
         * own look.
         */
        @Override
        protected void onBeforeClusterItemRendered(GeoLocalMapMarker item, MarkerOptions markerOptions) {
            // Codes other than the three known ones keep the default marker.
            switch (item._potable) {
                case GeoLocal.WATERPOINT_POTABLE_UKNOWN:
                    markerOptions.icon(_icUnknown);
                    break;
                case GeoLocal.WATERPOINT_POTABLE_TRUE:
                    markerOptions.icon(_icPotable);
                    break;
                case GeoLocal.WATERPOINT_POTABLE_FALSE:
                    markerOptions.icon(_icNotPotable);
                    break;
            }
        }

        /**
         * The drawable drawn at its intrinsic size into a bitmap.
         */
        private static BitmapDescriptor icon(Context context, int resId) {
            Drawable drawable = ContextCompat.getDrawable(context, resId);
            // Needs a drawable with a positive intrinsic size, because createBitmap rejects zero
            // or negative dimensions; ARGB_8888 keeps the icon's transparency.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            // A drawable's bounds start empty, so they are set to the whole bitmap or nothing
            // would be drawn.
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        }
    }
}
